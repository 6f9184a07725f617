/*
 * Connects the phone to a desktop companion over the network, shows that PC's mouse settings in a
 * DrawView HUD, and sends remaps, DPI, profile and virtual-button presses back. AppInit starts
 * myUDPServer and myTestConnect, which fill PCItemList with discovered PCs. Picking one in
 * ShowPCListDialog or ShowPINInput sets ServerIP. connectTask then opens a TCP socket and feeds
 * each 400-byte frame to readRemoteINI or readMouseInfo, which write into HUDView. User choices
 * are packed into MouseCommand byte frames, each sent on its own thread. Gyroscope deltas gathered
 * in gx/gy go out as UDP packets from GMotion, and background threads reach the UI only through
 * messages to myUIHandler.
 */
package com.mileren.mousehud;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mileren.mousehud.util.SystemUiHider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen activity showing the mouse HUD and its button settings.
 * 
 * @see SystemUiHider
 */
public class FullscreenActivity extends Activity implements SensorEventListener , View.OnClickListener , SeekBar.OnSeekBarChangeListener
{
	/**
	 * Message codes queued by UpdateHUD, UpdatePCList and UpdateTITLE; handleMessage has cases for
	 * the first two, so a title message reaches only the default branch and the base handler.
	 */
	private static final int MSG_UPDATE_HUD = 1;
	private static final int MSG_UPDATE_PCLIST = 2;
	private static final int MSG_UPDATE_TITLE = 3;
	/**
	 * SERVER_PORT carries the TCP frame stream and MouseMove packets. SERVER_BROADCAST_PORT
	 * receives the UDP discovery broadcast, UDPCommand data and gyro packets. COMMAND_PORT is used
	 * both for outgoing TCP MouseCommand frames and as the local UDP port myUDPServer listens on.
	 */
	private static final int SERVER_PORT =42290;
	private static final int SERVER_BROADCAST_PORT = 42291;
	private static final int COMMAND_PORT = 42292;
	static final int SHIFT_PORT = 110;

	/**
	 * Scaled button images are static so they outlive one activity instance. onCreate builds them
	 * only while buttonBarBmp is null, and onDestroy resets buttonBarBmp so the next instance
	 * rebuilds them.
	 */
	public static Bitmap backBmp1;
	public static Bitmap backBmp2;
	public static Bitmap disconnectBmp1;
	public static Bitmap disconnectBmp2;
	public static Bitmap gridBmp1;
	public static Bitmap gridBmp2;
	public static Bitmap setBmp1;
	public static Bitmap setBmp2;
	public static Bitmap buttonBarBmp = null;
	/**
	 * Created in onCreate and added to buttonLayout/buttonLayout2; MSG_UPDATE_HUD shows both only
	 * while HUDView.isConnected is true.
	 */
	public static ImageButton disconnectButton = null;
	public static ImageButton gridButton = null;

	/**
	 * Created in onCreate before AppInit, which reads its ScreenSize and adds it to the layout;
	 * most state received from the PC is stored on it.
	 */
	private DrawView HUDView;

	byte[] advance_op1_list;
	byte[] advance_op2_list;
	byte[] advance_op3_list;
	String[] advance_str_list;
	byte[] advance_type_list;
	byte[] consumer_op1_list;
	byte[] consumer_op2_list;
	byte[] consumer_op3_list;
	String[] consumer_str_list;
	byte[] consumer_type_list;
	byte[] keyboard_op1_list;
	byte[] keyboard_op2_list;
	byte[] keyboard_op3_list;
	String[] keyboard_str_list;
	byte[] keyboard_type_list;
	byte[] mouse_op1_list;
	byte[] mouse_op2_list;
	byte[] mouse_op3_list;
	String[] mouse_str_list;
	byte[] mouse_type_list;
	
	/**
	 * Raised when the virtual-button count or the grid changes. MSG_UPDATE_HUD clears it only
	 * after resizing a visible ButtonList, so the resize waits until the list is shown.
	 */
	public boolean vkStateUpdate = false;
	/**
	 * Starts at -1 so the first readMouseInfo, whose count is never negative, always sees a change
	 * and triggers a layout recalculation.
	 */
	public int vkButtonCount = -1;
	/**
	 * Read from frame byte 395 (extended layout) or 305; a value of 1 appends one extra entry to
	 * the advanced function list for non-wheel buttons.
	 */
	public int IsWin8 = 0;
	
		
	/**
	 * PINMap maps a PC's IP text to the PIN last accepted for it and is saved to the private file
	 * "map". SetMap holds the grid "Row" and "Column" counts, saved to "gridSet".
	 */
	public HashMap<String,String> PINMap = new HashMap<String,String>();
	public HashMap<String,Integer> SetMap = new HashMap<String,Integer>();

	/**
	 * Discovered PCs. myUDPServer appends through pcListAdaptor.addPC, myTestConnect removes
	 * expired entries, and the dialog adapter reads it on the UI thread.
	 */
	public ArrayList<PCITEM> PCItemList = new ArrayList<PCITEM>();
	/**
	 * The live TCP connection. Other threads close it to unblock connectTask's blocking read,
	 * which then ends in its catch block.
	 */
	private Socket ServerSock;
	private Handler ThreadHandle;
	private HandlerThread ThreadTask;
	
	/**
	 * Parallel tables filled by readRemoteINI case 5: entry i is a modifier/key-code pair, and
	 * only the first KeyboardListCount entries are valid.
	 */
	private byte[] KeyboardCodeList = new byte[200];
	private byte[] KeyboardModifierList = new byte[200];
	private int KeyboardListCount = 0;

	private int firstShow = 1;

	private DisplayMetrics ScreenSize = new DisplayMetrics();
	/**
	 * Bit mask of virtual buttons currently held down; bit n stands for mapped button index n, and
	 * the whole mask is resent by SetVirtualKey on every press or release.
	 */
	private int vKeyState = 0;
	
	/**
	 * Screen width divided by 1080, set in onCreate and applied to every bitmap and margin; a
	 * 720-pixel-wide screen gives about 0.667.
	 */
	public float scale = 1;
	/**
	 * Button indices from the mouse frame. When both are nonzero, ShowAdvanceFunctionList treats
	 * them like the last two button indices as wheel buttons.
	 */
	public  int wheelIndex1 = 0;
	public  int wheelIndex2 = 0;
	/**
	 * One flag per button position (31 entries). readMouseInfo sets each of the first
	 * allButtonCount entries to true, except the position holding the only left-click function,
	 * whose setting button getView then hides.
	 */
	public  boolean ButtonEnableList[] =
		{	true,true,true,true,true,true,true,true,
			true,true,true,true,true,true ,true,true,
			true,true,true,true,true,true ,true,true,
			true,true,true,true,true,true ,true,		};
  	/**
  	 * Category labels with English defaults; readRemoteINI case 6 replaces entries by the index
  	 * sent in each record.
  	 */
  	private String[] CLASS_TEXT = {"Mouse","Keyboard","Advanced","Macro","User Macro","User MAcro (Mouse memory)","Circle","",""};

	/**
	 * Per-level seek-bar positions from 0 to maxDpiCount; the displayed value is the position
	 * times 50. DpiIndex is the current level, masked to 0..3 from frame byte 99.
	 */
	private int[] DpiX = new int[4];
	private int[] DpiY = new int[4];
	private int DpiIndex = 0;
	/**
	 * Clamped to 0..4 in readMouseInfo; indexes ProfileStr and HUDView.ProfileColor.
	 */
	private int ProfileIndex = 0;
	/**
	 * Low seven bits of frame byte 5; values 2 and 3 let the advanced list show its eighth entry.
	 */
	private byte SensorType = 0;

	private String[] ProfileStr = new String[5];
	private int maxDpiCount = 200;

	/**
	 * Target PC address. An empty string means no target: connectTask, UDPCommand and GMotion skip
	 * their work, and each error path or disconnect clears it.
	 */
	private String ServerIP = new String();
	private ListView ButtonList = null;
	/**
	 * TimerCountDown keeps refreshing the clock text only while this is 1.
	 */
	private int timeStart = 0;
	public int pinNumber = 0;
	
	/**
	 * Built during field initialisation, so it is bound to the thread that constructs the
	 * activity, the main thread. All view changes requested by background threads run in this
	 * handler.
	 */
	private Handler myUIHandler = new Handler()
	{
        public void handleMessage(Message msg)
        {
           switch (msg.what)
            {
           case MSG_UPDATE_HUD:
        	   // Re-reads the display size into HUDView on every update so drawing follows the
        	   // current screen metrics.
        	   getWindowManager().getDefaultDisplay().getMetrics(HUDView.ScreenSize);
        	   HUDView.postInvalidate();
        	   // The button list is shown only after a connection exists and a mouse frame has
        	   // been parsed; otherwise the list and the settings panel are hidden.
        	   if( HUDView.isConnected && HUDView.isMouseReady )
        	   {
	        	   if( ButtonList!=null)
	        	   {
		        	   if( ButtonList.getVisibility() != View.VISIBLE )
		        		   ButtonList.setVisibility(View.VISIBLE);
		        	   // Rebuilds every row from HUDView's button arrays after new mouse data.
		        	   if( myAdaptor!=null)
		        		   myAdaptor.notifyDataSetChanged();
	        	   }
        	   }
        	   else
        	   {
 	        	   if( ButtonList!=null)
 	        	   {
 	        		   if( ButtonList.getVisibility() == View.VISIBLE )
 	        			   ButtonList.setVisibility(View.INVISIBLE);
 	        	   }
 	        	   
	        	   View controlsView = findViewById(R.id.panel_set);
	        	   if( controlsView.getVisibility()== View.VISIBLE )
	        		   controlsView.setVisibility(View.INVISIBLE);
        	   }
        	   
        	   if( disconnectButton != null)
        		   disconnectButton.setVisibility(HUDView.isConnected?View.VISIBLE:View.INVISIBLE);

        	   if( gridButton != null)
        		   gridButton.setVisibility(HUDView.isConnected?View.VISIBLE:View.INVISIBLE);

        	   
       		// Resizes the list once per vkStateUpdate. The flag is kept until the list is visible,
       		// so a change made while hidden is applied later.
       		if( ButtonList !=null && vkStateUpdate && (ButtonList.getVisibility() == View.VISIBLE) ){
       			vkStateUpdate = false;
       			RelativeLayout.LayoutParams listParams  = (RelativeLayout.LayoutParams)ButtonList.getLayoutParams();
       			// With no virtual buttons the list gains one virtual-button row of height;
       			// otherwise it shrinks by maxRow-1 rows. Example: area 900 px, row bitmap 100 px,
       			// maxRow 3 gives 900-200=700.
       			if( vkButtonCount ==0 ){
    				listParams.height = (int) HUDView.ButtonArea.height() + HUDView.vkBmp1.getHeight();
       			}
       			else{
       				listParams.height = (int) HUDView.ButtonArea.height() - HUDView.vkBmp1.getHeight() * (HUDView.maxRow - 1);
       			}
       			ButtonList.setLayoutParams(listParams);
       		}
       		
       		
			// dyna_dpi_flag holds one bit per DPI level; shifting by DpiIndex brings the current
			// level's bit to bit 0. Example: flag 0b0100 with DpiIndex 2 gives 1, so the sliders
			// switch to H/L mode.
			int dynaFlag = HUDView.dyna_dpi_flag; 
			if( DpiIndex > 0 ) dynaFlag >>= DpiIndex;  
       		ToggleButton ytog = findViewById(R.id.toggleY);
       		TextView textx = findViewById(R.id.textDpiX);
       		TextView texty = findViewById(R.id.textDpiY);
       		SeekBar seekbary = findViewById(R.id.seekBarY);
       		// In H/L mode the Y toggle is disabled and the Y bar is always enabled.
       		// onProgressChanged also keeps Y no higher than X in this mode.
       		if( (dynaFlag & 1) == 1 ){
       			ytog.setEnabled(false);
       			textx.setText("H");
       			texty.setText("L");
       			seekbary.setEnabled(true);
           		
       		}
       		else{
           		ytog.setEnabled(true);
           		seekbary.setEnabled(ytog.isChecked());
       			textx.setText("X");
       			texty.setText("Y");
       		}
      		
        	   break;
        	  
           // The count is copied on the UI thread, so the adapter's size changes only together
           // with the notify that redraws it.
           case MSG_UPDATE_PCLIST:
        	   pcListAdaptor.PCListCount = PCItemList.size();
        	   pcListAdaptor.notifyDataSetChanged();
            	break;
            default:
            }
            super.handleMessage(msg);
        }
	} ;
	
    /**
     * Runs until onDestroy sets destroyed, making one connection attempt per pass. Each pass waits
     * 2 s, so a newly chosen ServerIP is picked up within about that time.
     */
    private Runnable connectTask = new Runnable() {
    	   public void run()
           {
        	while( !destroyed )
        	{	   
        		Socket sock = null;
        		try{
		            // Nothing happens until a PC is chosen; the pass falls through to the 2 s
		            // sleep.
		            if( !ServerIP.isEmpty() )
		            {
		            	InetAddress serverAddress = InetAddress.getByName(ServerIP);
		            	// The local sock keeps the socket reference even if another thread sets
		            	// ServerSock to null, so the catch block can still check whether it was
		            	// closed.
		            	sock = ServerSock = new Socket(serverAddress,SERVER_PORT);
		            	InputStream in = ServerSock.getInputStream();
		            	byte[] readByte = new byte[400];
		            	// MacroKey is emptied on each new connection so the macro list is rebuilt
		            	// only from the case 10 frames of this session.
		            	HUDView.isConnected = true;
		            	HUDView.MacroKey.clear();
		            	UpdateHUD();
		            	// isConnected set to false elsewhere ends this loop only after the next
		            	// frame arrives or the socket is closed, because readFully blocks.
		            	while( HUDView.isConnected  )
		            	{
		                	// readFully waits for all 400 bytes; a closed stream throws
		                	// EOFException, which leaves the loop through the catch block.
		                	new java.io.DataInputStream(in).readFully(readByte);
		                	// Frames not starting with the bytes 12, 18 are skipped whole.
		                	if(  readByte[0] != 12 || readByte[1] != 18 )
		                		continue;
		                	// Byte 2 selects the frame kind: 0 is a text/table frame, 1 and 3 are
		                	// the two mouse-info layouts, and 2 marks the mouse as not ready.
		                	switch( readByte[2] )
		                	{
		                	case 0:
		                		readRemoteINI(readByte);
		                		break;
		                	case 0x01:
		                	case 0x03:
		                		readMouseInfo(readByte);
		                		break;
		                	case 0x02:
		                		HUDView.isMouseReady = false;
	                			UpdateHUD();
		                		break;
		                		
		                	default:
		                		break;
		                	}
		            	}
		            }
        		}
        		catch(Exception e)
        		{
        			HUDView.isConnected = false;
        			// If the socket was closed from outside (as ShowPCListDialog does before
        			// choosing another PC), ServerIP is kept so the new choice connects on the
        			// next pass. Any other failure clears it.
        			if( sock == null || !sock.isClosed() )
        				ServerIP = "";
        		}
        		UpdateHUD();
        		try { 
        			// A socket still referenced here ends the session: the target is cleared and
        			// the socket closed before retrying.
        			if( ServerSock != null ){
        				ServerIP = "";
        				ServerSock.close();
        				ServerSock = null;
        			}
        			Thread.sleep(2000); 
        		} catch (Exception e) 
        		{ 
        		} 

        	}
           }
    };

	 public String getUnicodeString(byte[] readByte,int start,int lenmax)
	 {
		 int len = lenmax;
		 for(int i=0;i<lenmax;i+=2)
		 {
			 if( readByte[start+i]==0 && readByte[start+i+1]==0 )
			 {
				 len = i; 
				 break;
			 }
		 }
		 if( len >316 )
			 len = 316;
		 byte[] text1 = new byte[len+2];
		 for(int i=0;i<len;i++)
			 text1[i] = readByte[start+i];
		 text1[len] = 0;
		 text1[len+1] = 0;
		 return new String(text1,Charset.forName("UnicodeLittle"));
	 }
    
	
	 /**
	  * Byte 3 picks the table; each case walks fixed-size records starting at byte 4. Example for
	  * case 1: record i=2 has its key at 2*37+4=78 and its 36-byte text at 79.
	  */
	 void readRemoteINI(byte[] readByte)
	 {
    	int keycode;
		String kstr;
    	switch( readByte[3] )
    	{
    	case 1:
        	for(int i=0;i<10;i++)
        	{
        		// The key is a signed byte, so codes above 127 become negative map keys; a zero
        		// key marks an empty record.
        		keycode  = readByte[i*37+4];
        		kstr = getUnicodeString(readByte,i*37+5,36); 
        		if( keycode !=0 )
        		{
        			HUDView.KeyboardMap.put(Integer.valueOf(keycode), kstr );
        		}
        	}
    		
    		break;
    	case 2:
        	for(int i=0;i<10;i++)
        	{
        		// Two-byte little-endian code; example bytes 0x23, 0x02 give 0x0223 = 547.
        		keycode  = (readByte[i*38+4]&0xFF)+ ((readByte[i*38+5]&0xFF)<<8);
        		kstr = getUnicodeString(readByte,i*38+6,36); 
        		if( keycode !=0 )
            		HUDView.ConsumerKeyMap.put(Integer.valueOf(keycode), kstr );
        	}
    		break;
    	case 3:
    		int index;
        	for(int i=0;i<5;i++)
        	{
        		// Records of 76 bytes: a nonzero flag at +4, the TYPE_TEXT slot at +5, and 74
        		// bytes of text at +6.
        		index  = readByte[i*76+5];
        		if( readByte[i*76+4] !=0 )
        		{
        			kstr = getUnicodeString(readByte,i*76+6,74); 
                    HUDView.TYPE_TEXT[index] = kstr;
        		}
        	}
    		break;
    	case 4:
        	for(int i=0;i<9;i++)
        	{
        		index  = readByte[i*38+5];
        		if( readByte[i*38+4] !=0 )
        		{
        			kstr = getUnicodeString(readByte,i*38+6,36); 
                    HUDView.MOUSE_TEXT[index] = kstr;
        		}
        	}
    		
    		break;
    	case 5:
    		// Count byte followed by pairs starting at byte 5: modifier first, then key code.
    		int count = readByte[4]&0xFF;
        	for(int i=0;i<count;i++)
        	{
        		KeyboardCodeList[i] = readByte[i*2+6];
        		KeyboardModifierList[i] = readByte[i*2+5];
        	}
        	KeyboardListCount = count;
    		break; 
    	case 6:
    		
        	for(int i=0;i<7;i++)
        	{
        		index  = readByte[i*38+5];
        		if( readByte[i*38+4] !=0 )
        		{
        			kstr = getUnicodeString(readByte,i*38+6,36); 
                    CLASS_TEXT[index] = kstr;
        		}
        	}
    		break;
    	case 7:
        	for(int i=0;i<9;i++)
        	{
        		// Big-endian 32-bit key; example bytes 0,0,1,2 give 0x0102 = 258.
        		int key = ((readByte[i*40+4]&0xFF)<<24) | ((readByte[i*40+5]&0xFF)<<16) | ((readByte[i*40+6]&0xFF)<<8) | (readByte[i*40+7]&0xFF) ;
        		if( key !=0 )
        		{
        			kstr = getUnicodeString(readByte,i*40+8,36); 
            		HUDView.FunctionMap.put(key, kstr );
        			
        		}
        	}
    		
    		break;
    	case 8:
        	for(int i=0;i<9;i++)
        	{
        		// Nine fixed 42-byte slots with no flag, so every MSG_STR entry is overwritten,
        		// including with an empty string.
        		HUDView.MSG_STR[i] = getUnicodeString(readByte,i*42+4,42); 
        	}
    		break;
    	case 9:
    		// Masking with 0xF limits the count to 15 pairs; the modifier is at 6+2i and the key
    		// at 7+2i.
    		count = readByte[4]&0xF;
        	for(int i=0;i<count;i++)
        	{
        		HUDView.CircleKey[i] = readByte[i*2+7];
        		HUDView.CircleModifier[i] = readByte[i*2+6];
        	}
        	HUDView.CircleCount = count;
    		break;
    	case 10:
        	String key;
        	String desc;
        	int type;
        	int id;
        	int cid;
        	
        	type = readByte[4]&0xFF;
        	// Both ids are little-endian 16-bit values; example bytes 0x10, 0x01 give 272.
        	id = (readByte[5]&0xFF)+ (readByte[6]&0xFF)*256 ;
        	cid = (readByte[7]&0xFF)+ (readByte[8]&0xFF)*256 ;
        	// The key text spans bytes 10..319 and the description bytes 320..399, which fills the
        	// 400-byte frame exactly.
        	key = getUnicodeString(readByte,10,310); 
        	desc = getUnicodeString(readByte,320,80); 
        	
        	HUDView.SetMacro(key,desc,type,id,cid);
    		break;
    	case 11:
    		HUDView.MacroKey.clear();
    		UpdateHUD();
    		break;
    	default:
    		break;
    	}
	}

	 /**
	  * Guards the later array writes. limit is the length of the shortest of the four button
	  * arrays. The counts and the physical-count byte 6 must not exceed it, and each map entry
	  * from mapStart must lie in [0, limit). Example: limit 31, count 16, entries 0..15 pass,
	  * while an entry of 31 or a negative byte fails.
	  */
	 private boolean isButtonInfoValid(byte[] readByte, int count, int maxButtonCount, int mapStart)
	 {
		int limit = Math.min(Math.min(HUDView.ButtonMap.length, ButtonEnableList.length),
				Math.min(HUDView.ButtonType.length, HUDView.OrgButtonType.length));
		int maxPhyButtonCount = readByte[6]&0xFF;
		if( count < 0 || count > limit || maxButtonCount < 0 || maxButtonCount > limit || maxPhyButtonCount > limit )
			return false;
		for(int i=0;i<count;i++)
		{
			int index = readByte[mapStart+i];
			if( index < 0 || index >= limit )
				return false;
		}
		return true;
	 }

	 void readMouseInfo(byte[] readByte)
	 {
		int count = 16;
		// Type 3 frames carry their own button count at 389 and the map at 350; type 1 frames
		// always describe 16 buttons with the map at 251.
		if( readByte[2] == 3 )
		{
			if( !isButtonInfoValid(readByte, readByte[389], readByte[388], 350) )
				return;
		}
		else if( !isButtonInfoValid(readByte, 16, readByte[250], 251) )
			return;
		if( readByte[2] == 3 )
		{
			HUDView.allButtonCount =  readByte[389];
			count = HUDView.allButtonCount;
			HUDView.MaxButtonCount = readByte[388];
			for(int i=0;i<count;i++)
				HUDView.ButtonMap[i] = readByte[350+i];
			ProfileIndex = readByte[7];
		}
		else
		{
			HUDView.allButtonCount = 16;
			HUDView.MaxButtonCount = readByte[250];
			for(int i=0;i<count;i++)
				HUDView.ButtonMap[i] = readByte[251+i];
			ProfileIndex = readByte[10];
		}

		if( ProfileIndex<0 ) ProfileIndex=0;
		if( ProfileIndex>4 ) ProfileIndex=4;
		
		int color;
		// Fields shared by both layouts: DPI level 99, DPI maximum 100, sensor type 5, physical
		// button count 6.
		DpiIndex = readByte[99]&0x3;
		maxDpiCount = readByte[100]&0xFF;
		HUDView.MaxPhyButtonCount = readByte[6]&0xFF;
		
		SensorType = (byte) (readByte[5]&0x7f);
		int dpiCount = 4;
        if( readByte[2] == 3 )
        {

    		// The extended layout names only the active profile; the 16-button layout carries all
    		// five names.
    		ProfileStr[ProfileIndex] = getUnicodeString(readByte,13,26);

        	
    		color = 0;
    		if( count == 16 )
    		{
    			// Packs two bits per channel into a 6-bit value, each scaled by 255/3 to 0, 85,
    			// 170 or 255. The low two bits end up as red after the shifts. Example: c=3 gives
    			// 0xFFFF0000, and c=48 gives pure blue, which is swapped for the lighter
    			// 0xFF4040FF.
    			int c = readByte[9]&0x7f;
    			
    			for(int k=0;k<3;k++)
    			{
    				color <<= 8;
    				color |= ((c&0x3) * 255/3)&0xFF;
    				c >>= 2;
    			}
                color |= 0xff<<24;
                if( color == Color.BLUE )
                	color = 0xFF4040FF;
    		}
    		else
    		{

    			// Byte 10 is not masked, but its sign extension lands only in the top byte, which
    			// the 0xff<<24 step forces to 0xFF anyway.
    			color = readByte[10];
    			color <<= 8;
    			color |= readByte[11]&0xFF;
    			color <<= 8;
    			color |= readByte[12]&0xFF;
                color |= 0xff<<24;
    		}
    		HUDView.ProfileColor[ProfileIndex] = color;
    		// Level count and dynamic-DPI bits exist only in the extended layout; the 16-button
    		// layout keeps the default of 4 levels and clears the bits.
    		dpiCount =  readByte[112];
    		HUDView.dyna_dpi_flag = readByte[111];
   	
        }
        else
        {
        	for(int i=0;i<5;i++)
        		ProfileStr[i] = getUnicodeString(readByte,12+i*17,16);
        	for(int i=0;i<5;i++)
            {
            	int c = readByte[11+i*17]&0x7f;

            	color = 0;
        		for(int k=0;k<3;k++)
        		{
        			color <<= 8;
        			color |= ((c&0x3) * 255/3)&0xFF;
        			c >>= 2;
        		}
                color |= 0xff<<24;
                if( color == Color.BLUE )
                	color = 0xFF4040FF;
        		HUDView.ProfileColor[i] = color;
        		
            }
        	HUDView.dyna_dpi_flag = 0;
        }	
		// The modulo keeps at most 4 levels for the 4-entry arrays; a negative byte gives a count
		// of zero or less, so no level is read.
		dpiCount   = dpiCount%5;
		for(int i=0;i<dpiCount;i++)
		{
			DpiX[i] = readByte[101+i*2]&0xFF;
			DpiY[i] = readByte[102+i*2]&0xFF;
		}
		// Each button has an 8-byte record from byte 113: current type and three operands, then
		// original type and three operands. Example: button 1 starts at 121.
		for(int i=0;i<count;i++)
		{
			HUDView.ButtonType[i] = readByte[113+i*8];
			HUDView.ButtonOp1[i] = readByte[114+i*8];
			HUDView.ButtonOp2[i] = readByte[115+i*8];
			HUDView.ButtonOp3[i] = readByte[116+i*8];
			HUDView.OrgButtonType[i] = readByte[117+i*8];
			HUDView.OrgButtonOp1[i] = readByte[118+i*8];
			HUDView.OrgButtonOp2[i] = readByte[119+i*8];
			HUDView.OrgButtonOp3[i] = readByte[120+i*8];

		}
		// Report rate is a little-endian 16-bit value in bytes 3 and 4.
		HUDView.ReportRate = (readByte[3]&0xFF)|((readByte[4]&0xFF)<<8);
		if( readByte[2] == 3 )
		{
			wheelIndex1 = readByte[393];
			wheelIndex2 = readByte[394];
			IsWin8 = readByte[395];
		}
		else
		{
			wheelIndex1 = readByte[303];
			wheelIndex2 = readByte[304];
			IsWin8 = readByte[305];
		}

		HUDView.DpiX = DpiX;
		HUDView.DpiY = DpiY;
		HUDView.DpiIndex = DpiIndex;
		HUDView.maxDpiCount = maxDpiCount;
		HUDView.ProfileIndex = ProfileIndex;
		HUDView.ProfileStr = ProfileStr;
        // The seek bars take the new range and the active level's stored positions.
        SeekBar seekbar = findViewById(R.id.seekBarX);
        seekbar.setMax(maxDpiCount);
        seekbar.setProgress(DpiX[DpiIndex]);
        SeekBar seekbar1 = findViewById(R.id.seekBarY);
        seekbar1.setMax(maxDpiCount);
        seekbar1.setProgress(DpiY[DpiIndex]);
        HUDView.isMouseReady = true;
        int left_count   = 0;
        int left_index   = 0;

        // Counts physical buttons whose effective function is left click (type 4 with op1 bit 0).
        // A button counts either by its current setting, or by its original one when the current
        // type 0 leaves it at default.
        for(int i=0;i<HUDView.MaxPhyButtonCount;i++ )
        {
        	int index = HUDView.ButtonMap[i]; 
        	if( ( HUDView.OrgButtonType[index] == 4 ) && 
        		( (HUDView.OrgButtonOp1[index]&1) ==1 )&&
        		( HUDView.ButtonType[index] == 0 )
        	)
    		{
    			++left_count;
    			left_index = i;
    		}
        	else if( ( HUDView.ButtonType[index] == 4 ) && ( (HUDView.ButtonOp1[index]&1) ==1 ) )
    		{
    			++left_count;
    			left_index = i;
    		}
        }

        // If exactly one position has left click, its setting button is disabled so that function
        // cannot be remapped away. Example: only position 0 qualifies, so ButtonEnableList[0]
        // becomes false.
        for(int i=0;i<HUDView.allButtonCount;i++ )
        {
        	ButtonEnableList[i] = true;
        	if( (left_count ==1) && (i == left_index) )
        		ButtonEnableList[i] = false;
        }
        
        // Virtual buttons are the logical buttons beyond the physical ones; a change recomputes
        // the grid rows and flags the list for resizing.
        int counts = HUDView.MaxButtonCount - HUDView.MaxPhyButtonCount;
        if( counts < 0 )
        	counts  = 0;
        if( counts != vkButtonCount )
        {
        	vkButtonCount = counts;
        	vkStateUpdate = true;
        	HUDView.CalcMaxRow();
        	HUDView.updateVkState = true;
        }
       	UpdateHUD();

	   }
	 
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The action bar is hidden on Honeycomb MR2 and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)  
		{  
	        // hide the action bar
			 ActionBar actionBar = getActionBar(); 
			if( actionBar!=null)
				actionBar.hide();
		}
		
		setContentView(R.layout.fullscreen);
		
        final View controlsView = findViewById(R.id.fullscreen_content_controls);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        controlsView.requestLayout();

        
        // HUDView must exist before AppInit, which fills its metrics and adds it to the layout.
        HUDView = new DrawView(this);
        HUDView.requestLayout();
        
        

        
        AppInit();
        
    
        
    	// Runs once per process lifetime, or again after onDestroy cleared buttonBarBmp. The
    	// background threads are started only here, so a second instance that skips this block
    	// starts none.
    	if( buttonBarBmp == null )
    	{

	    	
	    	// AppInit has already filled ScreenSize, which is why it must run before this line.
	    	scale = (float)ScreenSize.widthPixels/1080;
			Matrix matrix = new Matrix();
	    	try
	    	{
		    	Bitmap src_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.button_bar);
				matrix.postScale(scale,scale);
		    	buttonBarBmp = Bitmap.createBitmap(src_bmp,0,0,src_bmp.getWidth(),src_bmp.getHeight(),matrix,true);
		    	
		    	
		    	
		    	// button setting function
		    	Bitmap set_bmps1 = BitmapFactory.decodeResource(getResources(), R.drawable.set_btn_1);
		    	Bitmap set_bmps2 = BitmapFactory.decodeResource(getResources(), R.drawable.set_btn_2);
		    	setBmp1 = Bitmap.createBitmap(set_bmps1,0,0,set_bmps1.getWidth(),set_bmps1.getHeight(),matrix,true);
		    	setBmp2 = Bitmap.createBitmap(set_bmps2,0,0,set_bmps2.getWidth(),set_bmps2.getHeight(),matrix,true);
		    	
		    	// disconnect button
		    	Bitmap quit_bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.quit1);
		    	Bitmap quit_bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.quit2);
		    	disconnectBmp1 = Bitmap.createBitmap(quit_bmp1,0,0,quit_bmp1.getWidth(),quit_bmp1.getHeight(),matrix,true);
		    	disconnectBmp2 = Bitmap.createBitmap(quit_bmp2,0,0,quit_bmp2.getWidth(),quit_bmp2.getHeight(),matrix,true);
		    	disconnectButton = new ImageButton(this);
		    	disconnectButton.setImageBitmap(disconnectBmp1);
		    	disconnectButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		    	disconnectButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						ShowCloseConnection();
					}
		        });
		    	
		    	// Swaps the pressed and normal images. Returning false lets the click listener
		    	// still receive the tap.
		    	disconnectButton.setOnTouchListener(new View.OnTouchListener() 
					{
					public boolean onTouch(View v, MotionEvent event) {
                       switch (event.getAction()) {
                       case MotionEvent.ACTION_DOWN:
                       		((ImageButton)v).setImageBitmap(disconnectBmp2);
                               break;
                          case MotionEvent.ACTION_UP:
          		    		((ImageButton)v).setImageBitmap(disconnectBmp1);
                               break;
                          case MotionEvent.ACTION_CANCEL:
          		    		((ImageButton)v).setImageBitmap(disconnectBmp1);
                               break;
                       }
                       return false;
					}
                  });  
		    	
		    	
		    	
		    	// grid button
		    	Bitmap grid_bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.grid1);
		    	Bitmap grid_bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.grid2);
		    	gridBmp1 = Bitmap.createBitmap(grid_bmp1,0,0,grid_bmp1.getWidth(),grid_bmp1.getHeight(),matrix,true);
		    	gridBmp2 = Bitmap.createBitmap(grid_bmp2,0,0,grid_bmp2.getWidth(),grid_bmp2.getHeight(),matrix,true);
		    	gridButton = new ImageButton(this);
		    	gridButton.setImageBitmap(gridBmp1);
		    	gridButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		    	gridButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The settings panel opens only when a connection exists and mouse data
						// has been parsed.
						if(HUDView.isMouseReady && HUDView.isConnected)
							findViewById(R.id.panel_set).setVisibility(View.VISIBLE);
						
					}
		        });
		    	gridButton.setOnTouchListener(new View.OnTouchListener() 
				{
					public boolean onTouch(View v, MotionEvent event) {
                       switch (event.getAction()) {
                       case MotionEvent.ACTION_DOWN:
                       		((ImageButton)v).setImageBitmap(gridBmp2);
                               break;
                          case MotionEvent.ACTION_UP:
          		    		((ImageButton)v).setImageBitmap(gridBmp1);
                               break;
                          case MotionEvent.ACTION_CANCEL:
          		    		((ImageButton)v).setImageBitmap(gridBmp1);
                               break;
                       }
                       return false;
					}
               });  
		    	
		    	
		    	// back button
		    	Bitmap back_bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.back1);
		    	Bitmap back_bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.back2);
		    	backBmp1 = Bitmap.createBitmap(back_bmp1,0,0,back_bmp1.getWidth(),back_bmp1.getHeight(),matrix,true);
		    	backBmp2 = Bitmap.createBitmap(back_bmp2,0,0,back_bmp2.getWidth(),back_bmp2.getHeight(),matrix,true);
		    	
	            ImageButton imgBt = findViewById(R.id.imageButton);
	            imgBt.setImageBitmap(backBmp1);
	            
	            imgBt.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	            imgBt.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						findViewById(R.id.panel_set).setVisibility(View.INVISIBLE);
					}
		        });

	            
	            // adding to RelativeLayout
	            RelativeLayout rl = findViewById(R.id.buttonLayout);
		        // The disconnect button sits at the right edge: its left margin is the screen
		        // width minus its width.
		        android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(disconnectBmp1.getWidth()*2+2,disconnectBmp1.getHeight());
		        lp.setMargins(ScreenSize.widthPixels - disconnectBmp1.getWidth(), 0, 0, 0);
		        rl.addView(disconnectButton,lp);
		        disconnectButton.setVisibility(View.INVISIBLE);

	            RelativeLayout rl2 = findViewById(R.id.buttonLayout2);
		        android.widget.RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(gridBmp1.getWidth(),gridBmp1.getHeight());
		        // The grid button sits immediately left of the disconnect button.
		        lp2.setMargins(ScreenSize.widthPixels - gridBmp1.getWidth()-disconnectBmp1.getWidth(), 0, 0, 0);
		        rl2.addView(gridButton,lp2);
		        gridButton.setVisibility(View.INVISIBLE);

	    	}
	    	catch(Exception e)
	    	{
	    		Toast.makeText(this,e.toString(), Toast.LENGTH_LONG).show();
	    	}

	    	
	    	

	        // Both loops stop once onDestroy sets destroyed.
	        new Thread(connectTask).start();
	        new Thread(GMotion).start();

	    	
	    	
    	}
        // HIDER_FLAGS is passed through to SystemUiHider unchanged.
        mSystemUiHider = SystemUiHider.getInstance(this, HUDView,
				HIDER_FLAGS);
		mSystemUiHider.setup();
        
	
	    
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		delayedHide(100);
	}
	
	/**
	 * Touch start position in activity coordinates; MOVE measures the drag distance from this
	 * point.
	 */
	float touch_posx;
	float touch_posy;
	float last_posy;
	

	
	
    /**
     * Handles touches on the activity itself. DOWN on the first pointer records the start,
     * hit-tests a HUD function and presses a virtual button if hit. UP releases it and runs the
     * function only if there was no drag and the finger lifted on the same function. HUD hit
     * indices 0–3 are functions and 4–18 are virtual buttons.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) 
    {
    	final View controlsView = findViewById(R.id.set_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
        {
        	
        	
        	
        }
        // Stores a debug text in HUDView.msg showing the set_view top, touch Y, action and pointer
        // count.
        HUDView.msg=String.format("x=%4d,y=%4.2f,  action=%x  , flag=%x",controlsView.getTop() , motionEvent.getY(),motionEvent.getAction()    ,motionEvent.getPointerCount());
        
        try
        {
	         switch (motionEvent.getAction()) 
	         {
	         case MotionEvent.ACTION_DOWN:
	        	 remain_y = 0;
	        	 speedy = 0;
	        	 // maxCount is zero only when no gesture is in progress, so extra pointers do not
	        	 // restart tracking.
	        	 if( maxCount == 0 )
	        	 {
	        		 pointCount = 0; 
	        		 moveFlag = 0;
	        		 touch_posx = motionEvent.getX(0);
	        		 touch_posy = motionEvent.getY(0);
	        		 HUDView.TouchX = touch_posx;
	        		 HUDView.TouchY = touch_posy;
	        		 topy = HUDView.TopY;
	        		 HUDView.HitIndexDown = HUDView.HitFunctionTest(touch_posx,touch_posy);
	        		 last_event_time = motionEvent.getEventTime();
	        		 last_posy = motionEvent.getY(0);
	        		 ButtonPressEvent( HUDView.HitIndexDown );
	        		 
	      				dy_index = 0;
	             		HUDView.MoveFlag = 0;
	        	 }
			
		          	if( motionEvent.getPointerCount() > maxCount )
		          	{
				 		maxCount = motionEvent.getPointerCount();
		          	}
		     	
			 	UpdateHUD();
	            break;
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_CANCEL:
	        	 HUDView.TouchX = -1;
	        	 HUDView.TouchY = -1;
	        	 // Becomes the press duration in milliseconds.
	        	 last_event_time = motionEvent.getEventTime()-last_event_time;
	        	 HUDView.HitFunctionTest(motionEvent.getX(0),motionEvent.getY(0));
	        	 ButtonReleaseEvent(HUDView.HitIndexDown );
	        	 // A tap counts only when nothing moved and the release hit-test matches the down
	        	 // target.
	        	 if( (moveFlag == 0) && (HUDView.HitIndexDown != -1) && (HUDView.HitIndexDown == HUDView.HitIndex))
	        	 {
	        		 DoFunctionEvent(HUDView.HitIndexDown,motionEvent.getEventTime());
	        	 }
					moveFlag = 0;
			 	// The gesture ends only when the last pointer lifts.
			 	if( motionEvent.getPointerCount()==1)
			 		maxCount = 0;
			 	UpdateHUD();

			 	
			 	HUDView.HitIndexDown = -1;
		     	HUDView.HitIndex = -1;
		     	HUDView.MoveFlag = 0;
		     	
	         break;
	         case MotionEvent.ACTION_MOVE:
	        	 float dx = motionEvent.getX(0) - touch_posx;
	        	 float dy = motionEvent.getY(0) - touch_posy;
	            // Leaving a 20-pixel box around the start marks a drag. Example: dx=25 marks
	            // movement, dx=15 with dy=5 does not.
	            if ( !(dx>=-20 && dx <= 20 && dy<=20 && dy>=-20))
	            {
	            	
	            	// Virtual buttons 4–16 stay held while dragging; any other target is
	            	// cancelled.
	            	if( HUDView.HitIndexDown <4 || HUDView.HitIndexDown >16)
	            		HUDView.HitIndexDown = -1;
					moveFlag = 1;
	            }

	            HUDView.HitFunctionTest(motionEvent.getX(0),motionEvent.getY(0));
	        	if( (moveFlag!=0) && (HUDView.isMouseReady) && HUDView.PtInRect(HUDView.ButtonArea,touch_posx,touch_posy) )
	        	{
	        		 
	        	}

	        	last_posy = motionEvent.getY(0);
		 		UpdateHUD();
		        break;
	         default:
	            break;
	        }
	        return super.onTouchEvent(motionEvent);
        }
        catch(Exception e)
        {
       	  ShowAlertDialog(e.toString());
        	
        }
        
		return super.onTouchEvent(motionEvent);
		
    }

	/**
	 * The number of milliseconds to wait after user interaction before
	 * hiding the menu.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	/**
	 * Flags passed to the {@link SystemUiHider}.
	 */
   private static final int HIDER_FLAGS = 6;

	/**
	 * The instance of the {@link SystemUiHider} for this activity.
	 */
	private SystemUiHider mSystemUiHider;

	/**
	 * Touch listener tracking the touch position and the number of pointers.
	 */
	
	View.OnTouchListener mTouchListener = new View.OnTouchListener() 
	{
		// This listener keeps its own touch state and uses a 30-pixel drag threshold instead of
		// 20.
		float pre_posx;
		float pre_posy;
		float touch_posx;
		float touch_posy;
		int maxCount = 0;
		int moveFlag = 0;
		

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			int action = motionEvent.getAction();
			// Both the first DOWN and any extra POINTER_DOWN land here; the position is recorded
			// only when no pointer was down before.
			if( action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN )
			{
		        if( (maxCount == 0) )
		        {
		        	moveFlag = 0;
		        	touch_posx = motionEvent.getX(0);
		        	touch_posy = motionEvent.getY(0);
		        	pre_posx = touch_posx;
		        	pre_posy = touch_posy;
		        	HUDView.TouchX = touch_posx;
		        	HUDView.TouchY = touch_posy;
		        }
			 	if( motionEvent.getPointerCount() > maxCount )
			 		maxCount = motionEvent.getPointerCount();
			 	UpdateHUD();
			 	return true;
			}
			
	        switch (action)
	        {
	        case MotionEvent.ACTION_MOVE:
	        	float dx = motionEvent.getX(0) - touch_posx;
	        	float dy = motionEvent.getY(0) - touch_posy;
	            if ( !(dx>=-30 && dx <= 30 && dy<=30 && dy>=-30))
					moveFlag = 1;

	        	// dx and dy are reused for the movement since the previous event, not since the
	        	// start.
	        	dx = motionEvent.getX(0) - pre_posx;
	        	dy = motionEvent.getY(0) - pre_posy;
	        	pre_posx = motionEvent.getX(0);
	        	pre_posy = motionEvent.getY(0);
			 	UpdateHUD();
		        break;
	        case MotionEvent.ACTION_UP:
	        	if( maxCount == 1 && (moveFlag ==0))
	        	{
	
	        	}

				if( motionEvent.getPointerCount()==1)
					maxCount = 0;
			 	HUDView.TouchX = -1;
			 	HUDView.TouchY = -1;
			 	UpdateHUD();
	        	break;
	        case MotionEvent.ACTION_SCROLL:
	        	HUDView.msg=String.format("x=%4.2f,y=%4.2f,  action=%x  , flag=%x",motionEvent.getX(),motionEvent.getY(),motionEvent.getAction()    ,motionEvent.getPointerCount());
	        	break;
	        }


	        return true;
		}
	};
	
	
	
	
	
	public ButtonListAdaptor myAdaptor;
	
	/**
	 * Supplies one row per logical button: a ButtonItemView showing the current and original
	 * function, plus a setting button that opens SetButtonFunction.
	 */
	public class ButtonListAdaptor extends BaseAdapter
	{
		private LayoutInflater myInflater;
		public ButtonListAdaptor(Context c)
		{
			ctx = c;
			myInflater = LayoutInflater.from(c);
        }
        
        
        /**
         * Rows never take selection; only the setting button inside each row reacts to taps.
         */
        public boolean isEnabled (int position)
		{ 
			
			return false; 
		} 
        
        public int getCount()
        {
            return HUDView.GetMaxButtonCount();
        }
 
        public Object getItem(int position)
        {
            return position;
        }
 
        public long getItemId(int position)
        {
            return position;
        }
 
        
        class ViewTag
        {
        	ImageButton imageButton;
        	public int index;
        	ButtonItemView itemView;

        	public ViewTag()
        	{
        	}
        }
        /**
         * Builds a new row on every call without reusing convertView, so each row shows the latest
         * HUDView data.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewTag viewTag;
            RelativeLayout rl = new RelativeLayout(ctx);
            
           	viewTag = new ViewTag();
 
            viewTag.itemView =  new ButtonItemView(ctx);
            // The background bitmap is static on ButtonItemView, so this assignment affects every
            // row.
            ButtonItemView.bgBmp = buttonBarBmp;
            viewTag.itemView.ButtonOrgStr = String.format("%d", position);
            viewTag.itemView.ButtonStr = String.format("bt->%d", position);
            viewTag.itemView.ScreenSize = ScreenSize;
			
            android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(buttonBarBmp.getWidth(),buttonBarBmp.getHeight());
            lp.setMargins(0,0,0,0);
            rl.addView(viewTag.itemView ,lp);

            viewTag.imageButton = new ImageButton(ctx);
            viewTag.imageButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            viewTag.imageButton.setImageBitmap(setBmp1);
			viewTag.imageButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The tag holds the row position set below, which SetButtonFunction turns into
					// a hardware index through ButtonMap.
					int index = (Integer)v.getTag();
					SetButtonFunction(HUDView.ProfileIndex,index);
				}
	        });
			viewTag.imageButton.setOnTouchListener(new View.OnTouchListener() 
				{
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    		((ImageButton)v).setImageBitmap(setBmp2);
                            break;
                       case MotionEvent.ACTION_UP:
       		    			((ImageButton)v).setImageBitmap(setBmp1);
                            break;
                       case MotionEvent.ACTION_CANCEL:
       		    			((ImageButton)v).setImageBitmap(setBmp1);
                            break;
                    }
                    return false;
                }
            });  
            
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(setBmp1.getWidth(),setBmp1.getHeight());
            // Right-aligns the setting button 20*scale from the bar's edge and centres it
            // vertically.
            lp2.setMargins((int)(buttonBarBmp.getWidth()-setBmp1.getWidth()  - 20*scale), (buttonBarBmp.getHeight()-setBmp1.getHeight())/2, 0, 0);
            rl.addView(viewTag.imageButton,lp2);
            
	    	rl.setTag(viewTag);
  	    	// Row position maps to the hardware button index used for all type and operand
  	    	// lookups.
  	    	int index = HUDView.ButtonMap[position];
  	    	viewTag.imageButton.setImageBitmap(setBmp1);
            viewTag.itemView.index = position;
            viewTag.itemView.ButtonOrgStr = String.format("%2d %s", position+1, HUDView.ConvertFunctionToString(HUDView.OrgButtonType[index], HUDView.OrgButtonOp1[index], HUDView.OrgButtonOp2[index], HUDView.OrgButtonOp3[index]) );
            viewTag.imageButton.setTag(position);
            if( ButtonEnableList[position])
            	viewTag.imageButton.setVisibility(View.VISIBLE);
            else
            	viewTag.imageButton.setVisibility(View.INVISIBLE);
            
	  	    // Rows past the physical buttons are labelled MSG_STR[3] plus a 1-based virtual
	  	    // number. Example: MaxPhyButtonCount 5 and position 6 give "<MSG_STR[3]> 2".
	  	    if( position >= HUDView.MaxPhyButtonCount )
	            viewTag.itemView.ButtonOrgStr = String.format("%s %d", HUDView.MSG_STR[3],position - HUDView.MaxPhyButtonCount + 1);
            
            
  	    	// Type 0 means the button is at its default, so the original function text is shown
  	    	// instead.
  	    	if( HUDView.ButtonType[index] == 0 )
  	    		viewTag.itemView.ButtonStr = HUDView.ConvertFunctionToString(HUDView.OrgButtonType[index], HUDView.OrgButtonOp1[index], HUDView.OrgButtonOp2[index], HUDView.OrgButtonOp3[index]);
  	    	else
  	    		viewTag.itemView.ButtonStr = HUDView.ConvertFunctionToString(HUDView.ButtonType[index], HUDView.ButtonOp1[index], HUDView.ButtonOp2[index], HUDView.ButtonOp3[index]);
  	    
	    	try{
		    	// Extra detail is shown for types 29–31, which list the circle keys, and for type
		    	// 15, except its two fixed list entries with operands (-1,0) and (0,-1).
		    	if( ( (  HUDView.ButtonType[index] >=29 && HUDView.ButtonType[index] <= 31 )  ) ||
		    		( ( HUDView.ButtonType[index] == 15 )  && ( (HUDView.ButtonOp1[index]!=-1)||(HUDView.ButtonOp2[index]!=0) ) && ( (HUDView.ButtonOp2[index]!=-1)||(HUDView.ButtonOp1[index]!=0) ) ) )
		    	{
		    		String cstr = new String();
		    		String kstr;
		    		if( HUDView.ButtonType[index] == 15 )
		    			cstr = String.format("X=%d   ,   Y=%d", (HUDView.ButtonOp1[index]&0xFF)*50, (HUDView.ButtonOp2[index]&0xFF)*50 );
		    		else
			    		for(int k=0;k<HUDView.CircleCount;k++)
			    		{
			    			kstr = HUDView.ConvertFunctionToString((byte) 5, HUDView.CircleModifier[k], HUDView.CircleKey[k], (byte) 0);
			    			if( k==0 )
			    				cstr = kstr;
			    			else
				    			cstr = String.format("%s  %s", cstr , kstr);
			    		}
			    	viewTag.itemView.ButtonContextStr = cstr;
		    	}
		    	else
		    		viewTag.itemView.ButtonContextStr = "";
	    	}
	    	catch(Exception e)
	    	{
	    		Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
	    	}
	    	return rl;
        }
    }

	/**
	 * Saves the profile and row into fields because the nested dialogs' listeners read them later.
	 * Choices 0 and 1 set types 0 and 1 at once; the others open a sub-list.
	 */
	private void SetButtonFunction( int profile_index, int button_index) 
	{ 
		set_profile_index = profile_index;
		set_button_index = button_index;
		String[] f_list =  
		{
			HUDView.TYPE_TEXT[0],
			HUDView.TYPE_TEXT[1],
			CLASS_TEXT[0]+"  >",
			CLASS_TEXT[1]+"  >",
			HUDView.TYPE_TEXT[6]+"  >",
			CLASS_TEXT[2]+"  >",
			CLASS_TEXT[4]+"  >",
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(HUDView.MSG_STR[2]);
		alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialogInterface, int i) 
            {     
                      }
        });
		alert.setItems(f_list, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{
				switch(which)
				{
				case 0:
					SetButtonType( set_profile_index,set_button_index,0, 0     , 0, 0);
					break;
				case 1:
					SetButtonType( set_profile_index,set_button_index,1, 0     , 0, 0);
					break;
				case 2:
					ShowMouseFunctionList(); 
					break;
				case 3:
					ShowKeyboardFunctionList(); 
					break;
				case 4:
					ShowConsumerFunctionList();
					break;
				case 5:
					ShowAdvanceFunctionList();
					break;
				case 6:
					ShowMacroList();
					break;
				}
			} }).show(); 
	}
	 

	int set_profile_index;
	int set_button_index;
	int KeySelectIndex;
	public void ShowMacroList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(CLASS_TEXT[4]);
		alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{     
		    	}
		});

		
		// First pass counts macros whose type is not 255 so the arrays can be sized; the second
		// pass fills them in the same order.
		int count=0;  
		for(int i=0;i<  HUDView.MacroKey.size();i++ )
		{
			if( HUDView.MacroTypeMap.get(HUDView.MacroKey.get(i)) !=255 )
				count++;
		}
		
		String[] function_list = new String[count]; 
		final int[] function_key_list = new int[count]; 
		final int[] function_key_list2 = new int[count]; 
		count=0;
		for(int i=0;i<  HUDView.MacroKey.size();i++ )
		{
			if( HUDView.MacroTypeMap.get(HUDView.MacroKey.get(i)) !=255 )
			{
				function_list[count] = HUDView.MacroNameMap.get(HUDView.MacroKey.get(i));
				
				function_key_list[count] = HUDView.MacroIDSMap.get(HUDView.MacroKey.get(i));
				function_key_list2[count] = HUDView.MacroParentIDMap.get(HUDView.MacroKey.get(i));
				count++;
			}
		}
		alert.setItems(function_list, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{

				// Command 0x0d carries the profile, the hardware button index, and the macro id
				// and parent id, each as a little-endian pair.
				MouseCommand mc = new MouseCommand();
				mc.data[0] = (byte)0xc;
				mc.data[1] = (byte)0x12;
				mc.data[2] = (byte)0xd;
				mc.data[3] = (byte)((set_profile_index)&0xff);
				mc.data[4] = (byte)(HUDView.ButtonMap[set_button_index]&0xff);

				mc.data[5] = (byte)((function_key_list[which])&0xff);
				mc.data[6] = (byte)((function_key_list[which]>>8)&0xff);
				mc.data[7] = (byte)((function_key_list2[which])&0xff);
				mc.data[8] = (byte)((function_key_list2[which]>>8)&0xff);
				new Thread(mc).start();
			} }).show(); 
	}
	
	public void ShowAdvanceFunctionList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(CLASS_TEXT[2]);
		alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{     
		    		      }
		});

		
		
		// A per-profile address split into two bytes, used as operands for types 29–31. Example:
		// profile 2 gives 954 = 0x03BA, so a1 is 0xBA and a2 is 3.
		int addr = ProfileIndex*21+912;
		byte a1 = (byte) (addr&0xff);
		byte a2 = (byte) ((addr>>8)&0xff);
		byte[] function_type =
			{29,30,31,20,15,15,21,18,2,4, 4,4};
		byte[] function_op1 = 
			{a1,a1,a1,80,-1, 0,0,0 ,1,0, 0 };
		byte[] function_op2 = 
			{a2,a2,a2,80,0, -1,0,0 ,0,0, 0 };
		byte[] function_op3 = 
			{0,0,0,0,0,  0    ,0,0 ,0,0, 0,1,0,0 };
		// Eight entries are shown by default, seven unless SensorType is 2 or 3, and only four for
		// wheel buttons.
		int nc = 8;
		function_type[7] = 18; 
		function_op1[7] = 0;
		function_op2[7] = 0;
		function_op3[7] = 0;

		if( SensorType != 2 && SensorType != 3 )
		{
			nc = 7;
		}
		boolean wheel = false;
		if( ( wheelIndex1 !=0 ) && ( wheelIndex2 !=0 ) )
		{
			// Wheel buttons are the last two logical indices, plus wheelIndex1 and wheelIndex2
			// when both are set.
			if( HUDView.ButtonMap[set_button_index] == HUDView.allButtonCount-1 || HUDView.ButtonMap[set_button_index] == HUDView.allButtonCount-2 || HUDView.ButtonMap[set_button_index] == wheelIndex1 || HUDView.ButtonMap[set_button_index] == wheelIndex2 )
			{
				nc = 4; 
				wheel = true;
			}
		}
		else
		{
			if( HUDView.ButtonMap[set_button_index] == HUDView.allButtonCount-1 || HUDView.ButtonMap[set_button_index] == HUDView.allButtonCount-2 )
			{
				nc = 4; 
				wheel = true;
			}							
		}
		
		// The Win8 entry overwrites the slot just past the visible range and extends the list by
		// one. Example: nc 7 becomes 8, with entry 7 set to type 2 and operands 1, 0, 1.
		if( !wheel && (IsWin8 ==1) )
		{
			function_type[nc] =2;
			function_op1[nc] =1;
			function_op2[nc] =0;
			function_op3[nc] =1;
			nc++;
		}
		String[] function_list = new String[nc];
		
		for(int i=0;i<function_list.length;i++ )
			function_list[i] = HUDView.ConvertFunctionToString(function_type[i], function_op1[i], function_op2[i], function_op3[i]);
		alert.setItems(function_list, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				// The arrays are effectively final, so the listener reads the same values the list
				// was built from.
				SetButtonType(set_profile_index,set_button_index,function_type[which], function_op1[which]     , function_op2[which], function_op3[which]);
			} }).show(); 
	}
	
	public void ShowMouseFunctionList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(HUDView.TYPE_TEXT[4]);
		alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{     
		    		}
		});

		
		
		final byte[] function_type =
			{4,4,4,4,4, 4 ,4,4,4};
		final byte[] function_op1 = 
			{1,2,4,8,16,0 ,0,0,0 };
		final byte[] function_op2 = 
			{0,0,0,0,0, 1 ,-1,0,0 };
		final byte[] function_op3 = 
			{0,0,0,0,0, 0 ,0,0,0 };
		// Only the first 7 of the 9 prepared entries are offered.
		String[] function_list = new String[7];
		for(int i=0;i<7;i++)
		 function_list[i] = HUDView.ConvertFunctionToString(function_type[i], function_op1[i], function_op2[i], function_op3[i]);


		alert.setItems(function_list, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				SetButtonType(set_profile_index,set_button_index,function_type[which], function_op1[which]     , function_op2[which], function_op3[which]);
			} }).show(); 
	}
	
	public void ShowConsumerFunctionList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(HUDView.TYPE_TEXT[6]);
		alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{     
		    		}
		});

		
		
		// Labels come from ConsumerKeyMap, which readRemoteINI case 2 fills; a code the PC did not
		// send gives a null label.
		final int[] function_key = 
			{547,404,402,387,226,234,233,205,181,182 };
			String[] function_list = new String[function_key.length];
		for(int i=0;i<function_key.length;i++)
		 function_list[i] = HUDView.ConsumerKeyMap.get(function_key[i]);


		alert.setItems(function_list, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				// Sent as type 6 with the 16-bit code split low byte first. Example: 547 becomes
				// op1 0x23 and op2 0x02.
				SetButtonType(set_profile_index,set_button_index,6, function_key[which]&0xFF, (function_key[which]>>8)&0xff     , 0);
			} }).show(); 
	}
	
	public void ShowKeyboardFunctionList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(HUDView.TYPE_TEXT[5]);
		alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{     
		    		}
		});

		
		
		String[] function_list = new String[KeyboardListCount];
		for(int i=0;i<KeyboardListCount;i++)
		 function_list[i] = HUDView.ConvertFunctionToString((byte) 5, KeyboardModifierList[i], KeyboardCodeList[i], (byte) 0);

		alert.setItems(function_list, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				KeySelectIndex = which;
				ShowKeyboardOption();
			}  });
		
		alert.show();
	}
	
	byte KeyboardModifier;
	public void ShowKeyboardOption()
	{
		// Each modifier nibble pairs a low bit with the bit four places higher. When both bits of
		// a pair are set, the value is masked to that pair's upper bit alone, which clears all
		// other bits too. Example: 0x13 becomes 0x10.
		KeyboardModifier  = KeyboardModifierList[KeySelectIndex];
		if( (KeyboardModifier & (0x11)) == (0x11) )
			KeyboardModifier  &=(0x10);
		if( (KeyboardModifier & (0x22)) == (0x22) )
			KeyboardModifier  &=(0x20);
		if( (KeyboardModifier & (0x44)) == (0x44) )
			KeyboardModifier  &=(0x40);
		if( (KeyboardModifier & (0x88)) == (0x88) )  
			KeyboardModifier  &=(0x80);         
	
		final CharSequence[] items = {"Ctrl","Shift","Alt","Windows"}; 
		final boolean checkItem[] = new boolean[4];  
		// A box is checked when either bit of its pair is set. Example: 0x12 checks Ctrl and
		// Shift.
		checkItem[0] = (KeyboardModifier&(0x11)) != 0; 
		checkItem[1] = (KeyboardModifier&(0x22)) != 0; 
		checkItem[2] = (KeyboardModifier&(0x44)) != 0; 
		checkItem[3] = (KeyboardModifier&(0x88)) != 0; 

		AlertDialog.Builder alertOpt = new AlertDialog.Builder(this);
		final TextView myMsg = new TextView(this);
		myMsg.setHeight(buttonBarBmp.getHeight());
		myMsg.setText(HUDView.ConvertFunctionToString((byte) 5, KeyboardModifierList[KeySelectIndex], KeyboardCodeList[KeySelectIndex], (byte) 0));
		myMsg.setGravity(Gravity.CENTER);
		myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX,buttonBarBmp.getHeight()/3);
		myMsg.setTextColor(Color.WHITE);
		alertOpt.setCustomTitle(myMsg);
		alertOpt.setPositiveButton(HUDView.MSG_STR[0], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{ 
		    		// The dialog writes the user's choices back into checkItem, so this rebuilds a
		    		// low-nibble mask from the final boxes. Example: Ctrl and Alt give 0x05.
		    		int modifier = 0;
					if( checkItem[0] ) modifier |= 1;
					if( checkItem[1] ) modifier |= 2;
					if( checkItem[2] ) modifier |= 4;
					if( checkItem[3] ) modifier |= 8;
		    		SetButtonType(set_profile_index,set_button_index,5, modifier     , KeyboardCodeList[KeySelectIndex], 0);
		    		}
		}).setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
		{
		    	public void onClick(DialogInterface dialogInterface, int i) 
		    	{     
		    		
		    		}
		});
		alertOpt.setMultiChoiceItems(items, checkItem, new DialogInterface.OnMultiChoiceClickListener() 
				{
					public void onClick(DialogInterface dialog, int indexSelected,                
							boolean isChecked) 
					{
						// Refreshes the title preview as boxes change, using the same low-nibble
						// encoding as the OK button.
						byte modifier = 0;
						if( checkItem[0] ) modifier = 0x01;
						if( checkItem[1] ) modifier |= 0x02;
						if( checkItem[2] ) modifier |= 0x04;
						if( checkItem[3] ) modifier |= 0x08;
						myMsg.setText(HUDView.ConvertFunctionToString((byte) 5, modifier, KeyboardCodeList[KeySelectIndex], (byte) 0));
					}
				});  
		alertOpt.show();

	}


	/**
	 * Command 4: profile, hardware index from ButtonMap, type and three operands, each cut to one
	 * byte. It is sent on a new thread because Android rejects network I/O on the main thread.
	 */
	public void SetButtonType( int profile_index ,int button_index , int type, int op1, int op2, int op3)
	{
		byte b = HUDView.ButtonMap[button_index];
		MouseCommand mc = new MouseCommand();
		mc.data[0] = (byte)0xc;
		mc.data[1] = (byte)0x12;
		mc.data[2] = (byte)0x4;
		mc.data[3] = (byte)((profile_index)&0xff);
		mc.data[4] = (byte)(b&0xff);
		mc.data[5] = (byte)(type&0xff);
		mc.data[6] = (byte)(op1&0xff);
		mc.data[7] = (byte)(op2&0xff);
		mc.data[8] = (byte)(op3&0xff);
		new Thread(mc).start();

	}
	
	
	private void ShowAlertDialog(String str)
	{
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
			MyAlertDialog.setTitle("Message");
			DialogInterface.OnClickListener OkClick =new
			DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}  };  
			MyAlertDialog.setPositiveButton(HUDView.MSG_STR[0],OkClick);  
			MyAlertDialog.setMessage(str);  
			MyAlertDialog.show();
	}
	
	private void AdjustDpi()
	{
		new AlertDialog.Builder(this)  
		.setTitle("Adjust DPI") 
		.setMessage("Click 'Apply' when finish.") 
		.setPositiveButton("Apply", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{ 
			} 
		})  
		.setNeutralButton(HUDView.MSG_STR[1], null) 
		.show(); 
				
	}
		
    /**
     * Clears any pending hide first, so each interaction restarts the timer and only the latest
     * delay takes effect.
     */
    private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	/**
	 * Handler to hide the menu after delay time
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			View controlsView = findViewById(R.id.link_view);
			View menuView = findViewById(R.id.set_view);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
			{
		        // On newer releases the menu slides down by its own height instead of being
		        // removed from layout.
		        menuView.animate().translationY(menuView.getHeight()).setDuration(500);
			}
			else
			{
				controlsView.setVisibility(View.GONE);
				menuView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Parses "0x"-prefixed hex or decimal text and keeps the low 8 bits. Example: "0x1FF" gives -1
	 * and "300" gives 44. Text that does not parse throws NumberFormatException, and "0x" alone
	 * falls to the decimal branch.
	 */
	private byte strToByte(String values)
	{
		String s = values.trim();
		byte val;
		if( (s.length()>2) && (s.substring(0, 2).equalsIgnoreCase("0x")) )
			val = (byte)(Integer.parseInt(s.substring(2), 16) & 0xff) ;
		else 
			val = (byte)(Integer.valueOf(s).intValue() & 0xff) ;
		return val;
	}
	
	
	/**
	 * Loads the saved PIN and grid maps, wires the click and seek listeners, sizes the sliders to
	 * the screen, and starts discovery. Grid defaults of 1 row and 3 columns apply when "gridSet"
	 * cannot be read.
	 */
	private void AppInit()
	{


		SetMap.put("Row", 1);
		SetMap.put("Column", 3);
		
        FileInputStream fileIn =null;
		try {
			fileIn = openFileInput("map");
	        ObjectInputStream inputStream = new ObjectInputStream(fileIn);
            PINMap = (HashMap<String, String>) inputStream.readObject(); 
	        inputStream.close();
		} catch (Exception e) 
		{
		}
		finally
		{
			try {
				// A failed openFileInput leaves fileIn null; the resulting exception is caught
				// here.
				fileIn.close();
			} catch (Exception e1) {
			}
		}			

		try 
		{
			fileIn = openFileInput("gridSet");
	        ObjectInputStream inputStream = new ObjectInputStream(fileIn);
            SetMap = (HashMap<String, Integer>) inputStream.readObject(); 
	        inputStream.close();
		} catch( Exception e )
		{
			SetMap.put("Row", 1);
			SetMap.put("Column", 3);
		}
		finally
		{
			try {
				fileIn.close();
			} catch (Exception e1) {
			}
		}			
		
		
		
       getWindowManager().getDefaultDisplay().getMetrics(ScreenSize);
		getWindowManager().getDefaultDisplay().getMetrics(HUDView.ScreenSize);
		
		findViewById(R.id.link_button).setOnClickListener(this);
		findViewById(R.id.dpi1_button).setOnClickListener(this);
		findViewById(R.id.dpi2_button).setOnClickListener(this);
		findViewById(R.id.dpi3_button).setOnClickListener(this);
		findViewById(R.id.dpi4_button).setOnClickListener(this);
		
		LinearLayout ll = findViewById(R.id.fullscreen_content_controls2);
		ll.addView(HUDView);

		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
        {
        }
        
	 	// Starts listening before the first broadcast, so the first replies from PCs can be
	 	// received.
	 	new Thread(new myUDPServer()).start();
	 	
	 	myBroadcast();
	 	
    	int w = 0;
    	w += findViewById(R.id.textDpiX).getLayoutParams().width;
    	w += findViewById(R.id.textDpiXValue).getLayoutParams().width;
        SeekBar seekbarx = findViewById(R.id.seekBarX);
        android.view.ViewGroup.LayoutParams lp = seekbarx.getLayoutParams();
        // Each DPI slider takes the screen width minus its two label widths.
        lp.width = ScreenSize.widthPixels - w;
        seekbarx.setOnSeekBarChangeListener(this);
        SeekBar seekbary = findViewById(R.id.seekBarY);
        lp = seekbary.getLayoutParams();
        lp.width = ScreenSize.widthPixels - w;
        seekbary.setOnSeekBarChangeListener(this);
        
        ToggleButton ytog = findViewById(R.id.toggleY);
        seekbary.setEnabled(ytog.isChecked());
        ytog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
		        SeekBar seekbar = findViewById(R.id.seekBarY);
		        seekbar.setEnabled(isChecked);
		        delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
		});

    	w = findViewById(R.id.toggleY).getLayoutParams().width;
    	lp = findViewById(R.id.textViewDpi).getLayoutParams();
    	lp.width = ScreenSize.widthPixels - w;
        
        
        // grid
        SeekBar seekbarr = findViewById(R.id.seekBarRow);
        // Grid seek positions 0..3 stand for 1..4 rows or columns.
        seekbarr.setMax(3);
        SeekBar seekbarc = findViewById(R.id.seekBarColumn);
        seekbarc.setMax(3);
        HUDView.maxRowCount = 3;
        HUDView.maxColCount = 3;
    
        if( SetMap.containsKey("Row") )
        {
        	HUDView.maxRowCount = SetMap.get("Row");
        	HUDView.maxColCount = SetMap.get("Column");
        }
        // Progress is set before the grid listeners are attached below, so start-up does not
        // trigger onProgressChanged and rewrite "gridSet".
        seekbarc.setProgress(HUDView.maxColCount-1);
        seekbarr.setProgress(HUDView.maxRowCount-1);
        
        TextView text = findViewById(R.id.textRowValue);
        text.setText( String.format("%d", HUDView.maxRowCount));
        TextView text1 = findViewById(R.id.textColumnValue);
        text1.setText( String.format("%d", HUDView.maxColCount));
        seekbarc.setOnSeekBarChangeListener(this);
        seekbarr.setOnSeekBarChangeListener(this);
        
       
        
        
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

		
	} 
	
	
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Routes by slider. The DPI bars store a position and display it times 50; the grid bars store
	 * progress+1 in HUDView and SetMap. Example: an X position of 16 shows 800.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b)
	{
		TextView text = findViewById(R.id.textDpiYValue);
		boolean change = false;
		boolean functionXY = false;
		int value = i;
		ToggleButton ytog = findViewById(R.id.toggleY);
        if( seekBar == findViewById(R.id.seekBarX) )
        {
        	text = findViewById(R.id.textDpiXValue);
        	if( DpiX[DpiIndex] != i )
        	{
        		change = true;
        		DpiX[DpiIndex]=i;
        	}
    		functionXY = true;
    		value *= 50;
    		// Toggle enabled and unchecked means X and Y are linked. Y copies X, and the
    		// setProgress call re-enters this method for the Y bar, which returns early at once.
    		if( ytog.isEnabled() && !ytog.isChecked() )
    		{
    			TextView texty = findViewById(R.id.textDpiYValue);
    			texty.setText(Integer.toString(i*50));
    			DpiY[DpiIndex]=i;
    	        SeekBar sb = findViewById(R.id.seekBarY);
    	        sb.setProgress(i);
    		}
    		// In H/L mode the Y (low) value may not exceed X (high).
    		if( !ytog.isEnabled() && DpiY[DpiIndex] > DpiX[DpiIndex] )
    			DpiY[DpiIndex] = DpiX[DpiIndex];
        }
        else if( seekBar == findViewById(R.id.seekBarY) )
        {
    		if( ytog.isEnabled() && !ytog.isChecked() )
    			return;
        	text = findViewById(R.id.textDpiYValue);
    		functionXY = true;
        	if( DpiY[DpiIndex] != i )
        	{
        		change = true;
        		DpiY[DpiIndex]=i;
        	}
    		value *= 50;
    		if( !ytog.isEnabled() && DpiY[DpiIndex] > DpiX[DpiIndex] )
    			DpiX[DpiIndex] = DpiY[DpiIndex];
        }
        else if( seekBar == findViewById(R.id.seekBarRow) )
        {
        	if( HUDView.maxRowCount != i+1 )
        		change = true;
        	text = findViewById(R.id.textRowValue);
        	HUDView.maxRowCount= i+1;
        	SetMap.put("Row",HUDView.maxRowCount);
        	value = i+1;
        } 

        else if( seekBar == findViewById(R.id.seekBarColumn) )
        {
        	text = findViewById(R.id.textColumnValue);
        	if( HUDView.maxColCount != i+1 )
        		change = true;
        	HUDView.maxColCount= i+1;
        	SetMap.put("Column",HUDView.maxColCount);
        	value = i+1;
        } 
		text.setText( Integer.toString(value) );


	    if( functionXY )
	    {
	    	if( change )
	    	{
	    		// Debounces DPI changes: each change cancels the pending send and reposts it 20 ms
	    		// later, so a drag sends only its last value.
	    		mcHandler.removeCallbacks(mouseCommandDelay);
	    		mcHandler.postDelayed(mouseCommandDelay, 20);
	    	}
	    	delayedHide(AUTO_HIDE_DELAY_MILLIS);
	    }
		else
        {
	    	// Grid changes are saved straight away and trigger a row recalculation and list
	    	// resize.
	    	if( change )
	    	{
	    		FileOutputStream fileOut= null;
	    		try
				{
					fileOut =openFileOutput("gridSet",MODE_PRIVATE);
			        ObjectOutputStream outputStream = new ObjectOutputStream(fileOut);
			        outputStream.writeObject(SetMap);
			        outputStream.flush();
			        outputStream.close();
			        
				    }
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						fileOut.close();
					} catch (Exception e)
					{
					}
				}
	    		vkStateUpdate = true;
		    	HUDView.CalcMaxRow();
	    	}
        }
      	UpdateHUD();
	}
	
	
	public class PCITEM
	{
		/**
		 * Time of the last reply from this PC; myTestConnect drops entries older than 11 s.
		 */
		public long livecount = 0;
		public int pin = 0;
		public String PCName;
	    public String PCIP;
	    PCITEM( String ip, String name, int lpin )
	    {
	    	PCName = name;
	    	PCIP = ip;
	    	pin = lpin;
	    	livecount = System.currentTimeMillis();
	    }
	}

	private void ShowPCListDialog()
	{
	    AlertDialog.Builder alert = 
   		new AlertDialog.Builder( new ContextThemeWrapper(this, R.style.AboutDialog));
	    
	    alert.setNeutralButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
	    {
	      public void onClick(DialogInterface dialogInterface, int i) 
	      {     
	   		
	      }
	    });
	    // Choosing a PC first closes the current socket, which unblocks connectTask's read, and
	    // clears ServerSock. A PC with a nonzero PIN goes through ShowPINInput; otherwise ServerIP
	    // is set and connectTask connects on its next pass.
	    alert.setAdapter(this.pcListAdaptor, new DialogInterface.OnClickListener() 
	    {
            public void onClick(DialogInterface dialog, int which) 
            {
	    		try {
            		if( ServerSock != null )
            		{
            			HUDView.isConnected = false;
            			ServerIP = "";
            			 ServerSock.close();
   	      			    	ServerSock = null;
            		}
				} catch ( Exception e) {
				}
	       	  if( (which>=0) )
	       	  {
	       		  boolean valid = true;
	       		  if( PCItemList.get(which).pin != 0)
	       		  {
	       			  valid = false;
	       			  ShowPINInput(PCItemList.get(which).pin,PCItemList.get(which).PCIP);
	       		  }
	       		  if( valid )
	       			  ServerIP = PCItemList.get(which).PCIP;
	       	  }
              dialog.dismiss();
            }
         });

	    alert.setTitle("Select PC");
	    alert.show();
	}
	
	
	public void ShowPINInput(final int code,final String ip )
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(HUDView.MSG_STR[7]);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if( PINMap.containsKey(ip) )
        {
        	input.setText(PINMap.get(ip));
        	input.selectAll();
        }
        builder.setView(input);
        builder.setPositiveButton(HUDView.MSG_STR[0], new DialogInterface.OnClickListener() 
        {
        	 @Override
             public void onClick(DialogInterface dialog, int which) 
             {
        		 // Compares as BigInteger so that long input cannot overflow an int. Leading zeros
        		 // still match: "0042" equals 42.
        		 if( ( input.getText().length()>0   ) && ( new java.math.BigInteger(input.getText().toString()).equals(java.math.BigInteger.valueOf(code)) )   )
        	     {
        			 	ServerIP = ip;
            			// Remembers the PIN for this IP and saves the whole map, so ShowPINInput
            			// prefills it next time.
            			PINMap.put(ServerIP, input.getText().toString());
            			FileOutputStream fileOut = null;
            			ObjectOutputStream outputStream = null;
        			
            			try
            			{
							fileOut =openFileOutput("map",MODE_PRIVATE);
							outputStream = new ObjectOutputStream(fileOut);
							outputStream.writeObject(PINMap);
							outputStream.flush();
        			        
        		    	} catch (Exception e)
        		    	{  
        		    	}
            			finally
            			{
                			try
    						{
                				outputStream.close();
    							fileOut.close();
    						} catch (Exception e)
							{  	
							}
            			}
        	     }
    			 else
    			 {
    				 ShowAlertDialog(HUDView.MSG_STR[8]);
    			 }
             }
        });
        builder.setNegativeButton(HUDView.MSG_STR[1], new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
            }
        });

        builder.show();
        input.setFocusable(true);
    }
	
	/**
	 * Dialog adapter over PCItemList. Its count is the PCListCount snapshot taken on the UI
	 * thread, not the live list size.
	 */
	public class PCListAdaptor extends BaseAdapter
	{
		public int selectIndex = -1;

		int PCListCount = 0;
		public PCListAdaptor(Context c)
		{
			ctx = c;
        }
		
		/**
		 * Synchronized with removePC, so the UDP listener thread and the expiry thread do not edit
		 * the list at the same moment. A known IP, compared case-insensitively, is refreshed in
		 * place instead of added twice.
		 */
		public synchronized void addPC(String name,String ip, int pin)
		{
			try
			{
				selectIndex=-1;
				for(int i=0;i<PCItemList.size();i++ )
				{
					if( PCItemList.get(i).PCIP.equalsIgnoreCase( ip) )
					{
						PCItemList.get(i).PCName = name;
						PCItemList.get(i).pin = pin;
						PCItemList.get(i).livecount = System.currentTimeMillis();
						UpdatePCList();
						return;
					}
				}
				PCITEM item = new PCITEM(ip,name,pin);
				PCItemList.add(item);
			}
			catch( Exception e)
			{
			}
	       	  UpdatePCList();
		}
		
		public synchronized void removePC(String ip)
		{
			for(int i=0;i<PCItemList.size();i++ )
			{
				if( PCItemList.get(i).PCIP.equalsIgnoreCase( ip) )
				{
					PCItemList.remove(i);
			       	 UpdatePCList();
					return;
				}
			}
	       	  UpdatePCList();
			
		}
		
        public int getCount()
        {
        	return PCListCount; 
        }
 
        public Object getItem(int position)
        {
            return position;
        }
 
        public long getItemId(int position)
        {
            return position;
        }
 
        class ViewTag
        {
        	public int index;
        	TextView PCName;
        	TextView PCIP;

        	public ViewTag()
        	{
       	    	try { 
	        		PCName = new TextView(ctx);
	        		PCIP = new TextView(ctx);
		    		PCName.setTextSize(TypedValue.COMPLEX_UNIT_PX, FullscreenActivity.buttonBarBmp.getHeight() / 3);
		    		PCIP.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(FullscreenActivity.buttonBarBmp.getHeight() / 4.5));
		    		PCName.setTextColor(Color.WHITE);
		    		PCIP.setTextColor(Color.WHITE);
		    		PCName.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		    		PCIP.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        		} catch (Exception e) 
        		{
        		}
        	}
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			
			try
			{ 
				ViewTag viewTag;
			
				// Rows are reused except on the Honeycomb releases up to MR2, where a new row is
				// built each time.
				if ( convertView != null && ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 ) )
				{
					viewTag = (ViewTag) convertView.getTag();
				} else
				{
					LinearLayout layout = new LinearLayout(ctx);
					convertView = layout;
					try
					{
			  	    	layout.setOrientation(LinearLayout.VERTICAL);
				 	    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ScreenSize.widthPixels*2/3,FullscreenActivity.buttonBarBmp.getHeight()/2);
				 	    android.widget.LinearLayout.LayoutParams lp2 = new android.widget.LinearLayout.LayoutParams(ScreenSize.widthPixels*2/3,FullscreenActivity.buttonBarBmp.getHeight()/3);
					    lp.setMargins((int)(30*scale), (int)(20*scale), 0, 0);
					    lp2.setMargins((int)(40*scale), 2, 0, 0);
					    viewTag = new ViewTag();
					    layout.addView(viewTag.PCName,lp);
					    layout.addView(viewTag.PCIP,lp2);
					    layout.setTag(viewTag);
					}
					catch(Exception ee)
					{
						return convertView;
					}
				}
				
				// Highlights the row while pressed by storing its position and requesting a list
				// refresh. Returning false leaves the click for the dialog.
				convertView.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
	                  switch (event.getAction()) 
	                  {
	                  case MotionEvent.ACTION_DOWN:
	                	  selectIndex = position;
	       	   			UpdatePCList();
	                      break;
	                  case MotionEvent.ACTION_UP:
	                  case MotionEvent.ACTION_CANCEL:
	                	  selectIndex = -1;
	       	   			UpdatePCList();
	                      break;
	                 }
					return false;
					}});
				
			    	
		    		if( position   == selectIndex )
			    		convertView.setBackgroundColor(0xFF404040);
		    		else
		    			convertView.setBackgroundColor(0xFF202020);
		    	
			    	if( position >= 0 )
			    	{
		    			PCITEM item = PCItemList.get(position);
		    			viewTag.PCName.setText(item.PCName);
		    			viewTag.PCIP.setText(item.PCIP);
			    	}
			    
		} catch (Exception e) 
		{
		}
		return convertView;
		}
       
	}
	
	public PCListAdaptor pcListAdaptor = new PCListAdaptor(this);

	@Override
	public void onClick(View v)
	{
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
		// Also restarts the menu hide timer. The link button acts like HUD function 0, which opens
		// the PC list.
		if( v == findViewById(R.id.link_button) )
		{
			DoFunctionEvent(0, 0);
		}
		else if( v == findViewById(R.id.dpi1_button) )
		{
			SetDpiLevel(0);
		}
		else if( v == findViewById(R.id.dpi2_button) )
		{
			SetDpiLevel(1);
		}
		else if( v == findViewById(R.id.dpi3_button) )
		{
			SetDpiLevel(2);
		}
		else if( v == findViewById(R.id.dpi4_button) )
		{
			SetDpiLevel(3);
		}
	}
	
	

	/**
	 * Command 1 with the DPI level 0..3.
	 */
	private void SetDpiLevel(int level)
	{
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
		MouseCommand mc = new MouseCommand();
		mc.data[0] = (byte)0xc;
		mc.data[1] = (byte)0x12;
		mc.data[2] = (byte)1;
		mc.data[3] = (byte)(level&0xff);
		new Thread(mc).start();
	}

	/**
	 * Command 0x0a with the 24-bit pressed-button mask sent low byte first.
	 */
	private void SetVirtualKey(int keystate)
	{
		MouseCommand mc = new MouseCommand();
		mc.data[0] = (byte)0xc;
		mc.data[1] = (byte)0x12;
		mc.data[2] = (byte)0x0a;
		mc.data[3] = (byte)(keystate&0xff);
		mc.data[4] = (byte)((keystate>>8)&0xff);
		mc.data[5] = (byte)((keystate>>16)&0xff);
		new Thread(mc).start();
	}
	
	/**
	 * Command 2 with the target profile 0..4.
	 */
	private void SetProfileIndex(int index)
	{
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
		MouseCommand mc = new MouseCommand();
		mc.data[0] = (byte)0xc;
		mc.data[1] = (byte)0x12;
		mc.data[2] = (byte)2;
		mc.data[3] = (byte)(index&0xff);
		new Thread(mc).start();
	}
	
	public  void MouseMove(int x,int y)
    {
		MouseMove motion = new MouseMove();
    	motion.x = x;
    	motion.y = y;
    	motion.flag = 1;
    	new Thread(motion).start();
    }

	public void myBroadcast()
	{
		new Thread(new myTestConnect()).start();
	}
	
	/**
	 * True only when an active network exists that is both connected and available.
	 */
	private boolean checkInternet() {
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (!info.isAvailable()){
				result = false;
			}
			else {
				result = true;
			}
		}
		return result;
	}
    

    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)   
    {  
        // Back closes the settings panel if it is open. Otherwise it asks whether to quit, and
        // confirming closes the socket and ends the process with System.exit.
        if (keyCode == KeyEvent.KEYCODE_BACK)   
        {  
 		   View controlsView = findViewById(R.id.panel_set);
 		   if( controlsView.getVisibility() == View.VISIBLE ){
 			   controlsView.setVisibility(View.INVISIBLE);
 		   }
 		   else{
 			   new AlertDialog.Builder(this)  
 			   .setTitle("") 
 			   .setIcon(R.drawable.ic_launcher) 
 			   .setMessage(HUDView.MSG_STR[5])  
 			   .setPositiveButton(HUDView.MSG_STR[0], new DialogInterface.OnClickListener() 
 			   { 
 				 public void onClick(DialogInterface dialog, int which) 
 				 { 
 					 try
 					 {
 						 ServerSock.close();
 					 }
 					 catch (Exception e)
 					 {
 					 }
 					System.exit(0);
 				 } 
 			 })  
 			   .setNeutralButton(HUDView.MSG_STR[1], null) 
 			   .show(); 
 		   }
        }
        else   
        {  
            return super.onKeyDown(keyCode, event);  
        }  
  
        return true;  
    }  

    public void ShowCloseConnection()
    {
    	 try {
        new AlertDialog.Builder(this)  
        .setTitle("") 
        .setIcon(R.drawable.ic_launcher) 
        .setMessage(HUDView.MSG_STR[6])  
        .setPositiveButton(HUDView.MSG_STR[0], new DialogInterface.OnClickListener()   
                 	{                            
                         	public void onClick(DialogInterface dialog, int which)  
                         	{
                         		// ServerIP is cleared before the socket is closed, so connectTask
                         		// does not reconnect after its read fails.
                         		ServerIP = "" ;
                         		try {
                             		if( ServerSock != null ){
                             			ServerSock.close();
                                        ServerSock = null;
                             		}
								} catch (Exception e) {
								}
                         		HUDView.isConnected = false;
                         		UpdateHUD();
                         	}
                           }) 
        .setNeutralButton(HUDView.MSG_STR[1], null) 
        .show();
    	 }
    	 catch(Exception e)
    	 {
    		 ShowAlertDialog(e.toString() );
    	 }
    }    

    
    /**
     * Every 10 s, while a network is up, sends a 100-byte packet starting with 'c' to the
     * broadcast address. The address can be overridden by the mousehud.broadcast system property.
     * Replies arrive at myUDPServer.
     */
    private class myTestConnect implements Runnable
    {
    	@Override
    	public void run() 
    	{ 
    	while( !destroyed )
    	{
    		if( checkInternet() )
    		{
    			try 
    			{
    			InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("mousehud.broadcast", "255.255.255.255"));
    			byte[] buf = new byte[100];
    			buf[0] = 'c';
    			buf[1] = 0;
    			DatagramPacket pkt = new DatagramPacket(buf, buf.length, broadcastAddress, SERVER_BROADCAST_PORT);
    			DatagramSocket ds = new DatagramSocket();
    			try { ds.send(pkt); } finally { ds.close(); }
    			}
    			catch( Exception e)
    			{
    				runOnUiThread(new Runnable() { public void run() { ShowAlertDialog(e.toString()); } });
    			}
    		}
      		try { 
    		Thread.sleep(10000); 
    		for(int i=0;i<FullscreenActivity.this.PCItemList.size();i++ )
    		{
    			// Entries not refreshed for 11 s are removed, one broadcast period plus one
    			// second. Setting i to -1 restarts the scan at 0 because removal shifts the
    			// remaining indices.
    			if( System.currentTimeMillis() - FullscreenActivity.this.PCItemList.get(i).livecount > 11000 )
    			{
    				FullscreenActivity.this.pcListAdaptor.removePC( FullscreenActivity.this.PCItemList.get(i).PCIP );
    				i = -1;
    			}
    		}
    	} catch (Exception e) 
    	{ 
    	} 
      	} 
    	}
    } 
	 
	
    /**
     * Sends its 10-byte data buffer to the current PC on SERVER_BROADCAST_PORT when a network is
     * up and a target is set.
     */
    private class UDPCommand implements Runnable
    {
    	public byte[] data = new byte[10];
    	@Override
    	public void run() 
    	{ 
    		if( checkInternet() )
    		{
    			if( !ServerIP.isEmpty() )
    			{
    				try 
    				{
    					InetAddress serverAddress = InetAddress.getByName(ServerIP);
    					DatagramPacket pkt = new DatagramPacket(data, data.length, serverAddress, SERVER_BROADCAST_PORT);
    					DatagramSocket ds = new DatagramSocket();
    					try { ds.send(pkt); } finally { ds.close(); }
    				}
    				catch( Exception e)
    				{
    					runOnUiThread(new Runnable() { public void run() { ShowAlertDialog(e.toString()); } });
    				}
    			}
    		}
    	}
    }
    
    /**
     * Sends the active DPI level with its X and Y positions as command 3, using a new MouseCommand
     * each time.
     */
    public class timerTask extends TimerTask  
    {     
        @Override
        public void run() 
        {
        	MouseCommand mc = new MouseCommand();
        	mc.data[0] = (byte)0xc;
        	mc.data[1] = (byte)0x12;
        	mc.data[2] = (byte)3;
        	mc.data[3] = (byte)(DpiIndex&0xff);
        	mc.data[4] = (byte)(DpiX[DpiIndex]&0xff);
        	mc.data[5] = (byte)(DpiY[DpiIndex]&0xff);
        	new Thread(mc).start();
        }
    }   
    
	/**
	 * Sends one 200-byte frame over a new TCP connection to COMMAND_PORT. Byte 99 gets the XOR of
	 * bytes 0..198; byte 99 itself starts at 0, so it covers every byte except itself and the
	 * last. Example: 0x0c, 0x12, 0x01, 0x02 and zeros give 0x1d. Any failure marks the session
	 * disconnected.
	 */
	private class MouseCommand implements Runnable
	{
		public byte[] data = new byte[200];
		/**
		 * run is synchronized per instance, so repeated sends of the shared mouseCmd buffer do not
		 * overlap.
		 */
		@Override
		public synchronized void run() 
		{ 
			Socket sock = null;
			try {
				InetAddress serverAddress = InetAddress.getByName(ServerIP);
				sock = new Socket(serverAddress,COMMAND_PORT);
				OutputStream out = sock.getOutputStream();
				data[99] = 0;
				for(int i=0;i<data.length-1;i++)
					data[99] ^= data[i];
				out.write(data);
				out.close();
				sock.close();
			}
			catch( Exception e)
			{
				try { sock.close(); } catch (Exception e1) { }
				HUDView.isConnected = false;
				ServerIP = "";
				UpdateHUD();
			}
		}
	}

	/**
	 * Runs on the main thread through mcHandler. It fills the shared mouseCmd buffer with command
	 * 3 and sends it on a new thread.
	 */
	private class MouseCommandDelay implements Runnable
	{
		@Override
		public synchronized void run() 
		{ 
        	mouseCmd.data[0] = (byte)0xc;
        	mouseCmd.data[1] = (byte)0x12;
        	mouseCmd.data[2] = (byte)3;
        	mouseCmd.data[3] = (byte)(DpiIndex&0xff);
        	mouseCmd.data[4] = (byte)(DpiX[DpiIndex]&0xff);
        	mouseCmd.data[5] = (byte)(DpiY[DpiIndex]&0xff);
        	new Thread(mouseCmd).start();
		}
	}

	/**
	 * While timeStart is 1, writes the current 12-hour time into vkStr[2] and reposts itself every
	 * 100 ms.
	 */
	private class TimerCountDown implements Runnable
	{
		@Override
		public synchronized void run() 
		{ 
			Calendar c = Calendar.getInstance();
			try
			{
				if( timeStart == 1 )
				{
					HUDView.vkStr[2] = String.format("%02d:%02d:%02d", c.get(Calendar.HOUR), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
					tcHandler.postDelayed(tcCommand, 100);
					UpdateHUD();
				}
			}
			catch( Exception e)
			{
			}
		}
	}

	private class ScrollCommand implements Runnable
	{
		@Override
		public synchronized void run() 
		{ 
		}
	}
	
    /**
     * Set by each adapter constructor; pcListAdaptor's field initializer assigns it while the
     * activity is being constructed.
     */
    Context ctx;
    int keyboard_count = 0;
    int mouse_count = 0;
    int consumer_count = 0;
    int advance_count = 0;
 
    float remain_y = 0;
    int maxCount = 0;

    int moveFlag = 0;
    long last_event_time = 0;

    int hit_down = -1;
    /**
     * Touch-tracking fields shared by onTouchEvent; maxCount is the peak pointer count of the
     * current gesture.
     */
    float[] last_dy = new float[40];
    int dy_index = 0;
    float speedy = 0;
    float topy = 0;
    int pointCount = 0;

    Handler scHandler = new Handler();
    ScrollCommand scCommand = new ScrollCommand();
    Handler tcHandler = new Handler();
    TimerCountDown tcCommand = new TimerCountDown();
    /**
     * Used only for the 20 ms DPI debounce in onProgressChanged.
     */
    Handler mcHandler = new Handler() {};
    Timer dpiUpdateTimer = new Timer();
    timerTask dpiSetTask = new timerTask();
    MouseCommandDelay mouseCommandDelay = new MouseCommandDelay();
    MouseCommand mouseCmd = new MouseCommand();
    

	/**
	 * Indices 4–18 are virtual buttons. The index becomes a logical position past the physical
	 * buttons, and ButtonMap gives its bit. Example: MaxPhyButtonCount 8 and index 5 read
	 * ButtonMap[9]; a value of 9 sets bit 0x200. The full mask is sent.
	 */
	public void ButtonPressEvent(int index)
	{
		switch(index)
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			int i = HUDView.ButtonMap[index-4+HUDView.MaxPhyButtonCount];
			vKeyState |= (0x1<<i);
			SetVirtualKey(vKeyState);
			break;
		}
	}
	
	
	
	public void ButtonReleaseEvent(int index)
	{
		switch(index)
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			// Mirrors ButtonPressEvent and clears the same bit.
			int i = HUDView.ButtonMap[index-4+HUDView.MaxPhyButtonCount];
			vKeyState &= ~(0x1<<i);
			SetVirtualKey(vKeyState);
			break;
		}
	}
	
	/**
	 * 0 lazily builds ButtonList over HUDView.ButtonArea once and opens the PC list. 1 and 2 step
	 * the profile with wrap-around: previous from 0 gives 4, next from 4 gives 0. 3 shows the
	 * menu.
	 */
	public void DoFunctionEvent(int index,long timer)
	{
    	int pindex = ProfileIndex;
		switch(index)
		{
		case 0:

	        if( ButtonList == null)
	        {
	        	ButtonList = new ListView(this);
	            ButtonList.setDividerHeight(0);
	            ButtonList.setCacheColorHint(0);
	            myAdaptor = new ButtonListAdaptor(this);
	            ButtonList.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	            ButtonList.setAdapter(myAdaptor);
	            ButtonList.setVisibility(View.INVISIBLE);
	        	RelativeLayout layout = findViewById(R.id.buttonLayout);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)HUDView.ButtonArea.width(),(int) HUDView.ButtonArea.height());
		        param.setMargins(0, (int)HUDView.ButtonArea.top, 0, 0);
				layout.addView(ButtonList,param);
	        }
			ShowPCListDialog();
			break;
		case 1:
			if( (--pindex < 0) )
				pindex = 4;
			SetProfileIndex(pindex);
			break;
		case 2:
			if( (++pindex > 4) )
				pindex = 0;
			SetProfileIndex(pindex);
			break;
		case 3:
			showMenu(MotionEvent.ACTION_UP);
			break;
		}
		return;
	}
	
	/**
	 * The DPI buttons are visible only when connected and mouse data is loaded. On ACTION_UP the
	 * menu slides back into place, and each call restarts the hide timer.
	 */
	private void showMenu(int action)
	{
		View bt = findViewById(R.id.dpi1_button);
		bt.setVisibility( ((HUDView.isConnected&&HUDView.isMouseReady))?View.VISIBLE:View.INVISIBLE);
		bt = findViewById(R.id.dpi2_button);
		bt.setVisibility( ((HUDView.isConnected&&HUDView.isMouseReady))?View.VISIBLE:View.INVISIBLE);
		bt = findViewById(R.id.dpi3_button);
		bt.setVisibility( ((HUDView.isConnected&&HUDView.isMouseReady))?View.VISIBLE:View.INVISIBLE);
		bt = findViewById(R.id.dpi4_button);
		bt.setVisibility( ((HUDView.isConnected&&HUDView.isMouseReady))?View.VISIBLE:View.INVISIBLE);
		
		
		final View menuView = findViewById(R.id.set_view);
        final View controlsView = findViewById(R.id.link_view);
	    switch (action)
	    {
	    case MotionEvent.ACTION_DOWN:
	    	break;
	    case MotionEvent.ACTION_UP:
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
	        {
		        menuView.setVisibility(View.VISIBLE);
		        menuView.animate().translationY(0).setDuration(500);
	        }
	        else
	        {
	        	controlsView.setVisibility(View.GONE);
	        	menuView.setVisibility(View.VISIBLE);
	        	
	        }
	        break;
	    }
	    delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}
	
	
	private DatagramSocket clientSocket;

	/**
	 * Listens on UDP COMMAND_PORT for discovery replies until onDestroy closes clientSocket, which
	 * makes receive throw.
	 */
	private class myUDPServer implements Runnable
	{
		@Override
		public void run() 
		{ 
	       
        	try 
        	{  
                byte[] buf = new byte[100];
	            clientSocket = new DatagramSocket(COMMAND_PORT);
                DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
	                        
	            while( true )
	            {                
	            	// receive shrinks the packet length to the last datagram's size, so it is
	            	// reset before each call.
	            	receivePacket.setLength(buf.length);
	            	clientSocket.receive(receivePacket);
	            	byte[] text = new byte[34];
	            	// The PC name is 32 bytes of little-endian UTF-16 starting at byte 3.
	            	for( int k=0;k<32;k++)
	            		text[k] = buf[k+3];
	        		text[32] = (byte) 0;
	        		text[33] = (byte) 0;
	        		// Byte 97 is not masked, so values above 127 give a negative high part.
	        		// Example: bytes 0x39, 0x30 give 0x3039 = 12345.
	        		int pin = (buf[96]&0xFF)+buf[97]*256;  
	            	FullscreenActivity.this.pcListAdaptor.addPC(new String(text,Charset.forName("UnicodeLittle")),receivePacket.getAddress().getHostAddress(),pin);
	            }
        	} catch (Exception e) 
        	{ 
        	} 
      	}
    }
	
	/**
	 * Opens a TCP connection to SERVER_PORT per move. With flag 1 it sends command 0x63 with x and
	 * y as little-endian 16-bit values and the XOR of bytes 0..98 at byte 99.
	 */
	private class MouseMove implements Runnable
	{
		public int x;
		public int y;
		public int flag = 0;
		@Override
		public void run() 
		{ 
			Socket sock = null;
			try { 
		        InetAddress serverAddress = InetAddress.getByName(ServerIP);
		        sock = new Socket(serverAddress,SERVER_PORT);
	        	OutputStream out = sock.getOutputStream();
	        	if( flag == 1 )
	        	{
	        		byte[] data = new byte[100];
	    			data[0] = (byte)0xc;
	    			data[1] = (byte)0x12;
	    			data[2] = (byte)0x63;    
	    			data[4] = (byte)(x&0xff);
	    			data[5] = (byte)((x>>8)&0xff);
	    			data[6] = (byte)(y&0xff);
	    			data[7] = (byte)((y>>8)&0xff);
					for(int i=0;i<data.length-1;i++)
						data[99] ^= data[i];
					out.write(data);
					flag = 0;
	        	}
        		else
        		{
        			Thread.sleep(2);
        		}
	        	
	        	out.close();
	            sock.close();
        	}
        	catch(Exception e)
        	{
        		try { sock.close(); } catch (Exception e1) { }
        	}

		}
	}


	private SensorManager sensorManager;
	private Sensor sensor;
	@Override
	protected void onResume()
	{
		// Registers for gyroscope events at game rate every time the activity returns to the
		// foreground; onPause unregisters.
		super.onResume();  
		SetSensor();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// this activity's threads end; the next activity sets up its own buttons and threads, and
		// listens for the PCs' answers
		destroyed = true;
		buttonBarBmp = null;
		ServerIP = "";
		try {
			clientSocket.close();
		} catch (Exception e) {
		}
		try {
			ServerSock.close();
		} catch (Exception e) {
		}
	}

	
	protected void SetSensor()
	{
		sensorManager =(SensorManager)getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public float[] gvalue = new float[3];
	public float gx = 0;
	public float gy = 0;
	/**
	 * Gyroscope rates, scaled by 20 with the sign flipped, are added up between GMotion sends.
	 * values[0] feeds gy and values[2] feeds gx. Example: values[2]=0.5 lowers gx by 10.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
			float[] values = event.values;
		
			gy += (-values[0]*20.0);
			if (Math.abs(gvalue[1]-values[1]) > 0.1)
	        {
			}
			
			gx += (-values[2]*20.0);
			gvalue[0] = values[0];
			gvalue[1] = values[1];
			gvalue[2] = values[2];
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Any thread may call this; the HUD work runs later in myUIHandler on the main thread.
	 */
	public void UpdateHUD()
	{
      	Message m = new Message();
      	m.what = MSG_UPDATE_HUD;
      	myUIHandler.sendMessage(m);
	}

	public void UpdatePCList()
	{
      	Message m = new Message();
      	m.what = MSG_UPDATE_PCLIST;
      	myUIHandler.sendMessage(m);
	}

	public void UpdateTITLE()
	{
      	Message m = new Message();
      	m.what = MSG_UPDATE_TITLE;
      	myUIHandler.sendMessage(m);
	}
    
    
    /**
     * About every 4 ms, sends the whole-number part of gx/gy as a 10-byte UDP packet: 'b', 0, then
     * x and y little-endian. Only an axis that was nonzero is reset, so sub-unit drift keeps
     * adding up. Example: gx 0.7 is kept, while gx 3.4 sends 3 and drops the 0.4.
     */
    private Runnable GMotion = new Runnable() {
           public void run()
           {
         	while( !destroyed )
         	{
         		try{
         			int x = (int)gx;
         			int y = (int)gy;
         			
    	            if( ( x !=0 || y != 0 ) )
                	{
    	            	if( !ServerIP.isEmpty() )
    	            	{
    	    	        	byte[] data = new byte[10];
    	    			    data[0] = (byte)'b';  
    	    			    data[1] = (byte)0;
    	    			    data[2] = (byte)(x&0xff);  
    	    			    data[3] = (byte)((x>>8)&0xff);
    	    			    data[4] = (byte)(y&0xff);
    	    			    data[5] = (byte)((y>>8)&0xff);
    	    			    
    		    	        InetAddress serverAddress = InetAddress.getByName(ServerIP);
    		       	        DatagramPacket pkt = new DatagramPacket(data, data.length, serverAddress, SERVER_BROADCAST_PORT);
    		       	        DatagramSocket ds = new DatagramSocket();
    		       	        try { ds.send(pkt); } finally { ds.close(); }
    	            	}
    	    	        // The reset also happens when no target is set, so motion made while
    	    	        // disconnected is discarded.
    	    	        if( x !=0 )
        	                gx=0;
    	    	        if( y !=0 )
        	                gy=0;
                	}
    	            Thread.sleep(4);
         		} catch (Exception e) 
         		{ 
         		} 
         	}      
           }
    };		
	
}
