/*
 * Bridges Java code to a native connection library through JNI. The static initializer loads the
 * library, or shows an error dialog and exits. getInstance then builds a single object that
 * registers itself with the native side. run() calls launchNX on whatever thread starts it and
 * keeps its return code. The callbacks below (notifyOfNXExit and the prompt methods) turn native
 * events into action events or dialogs on the owning NetExtender object. Most other members are
 * native getters and setters for state, profiles, logging and preferences.
 */
package com.dalvivik;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class NetExtenderControl implements Runnable { 

	public static final int NXSTATE_DISCONNECTED   = 0;
	public static final int NXSTATE_CONNECTED      = 1;
	public static final int NXSTATE_CONNECTING     = 2;
	public static final int NXSTATE_DISCONNECTING  = 3;
	public static final int NXSTATE_RECONNECTING   = 4;

	/**
	 * Exit codes compared in notifyOfNXExit; NX_EXIT_FAILURE, NX_EXIT_IPV6_PARSE_FAILURE and
	 * NX_EXIT_SSL_INIT_FAILURE have no branch of their own, so they reach the isAuthFailed check
	 * or the generic failure branch.
	 */
	public static final int NX_EXIT_SUCCESS                = 0;
	public static final int NX_EXIT_FAILURE                = 1;
	public static final int NX_EXIT_IPV6_PARSE_FAILURE     = 2;
	public static final int NX_EXIT_SSL_INIT_FAILURE       = 3;
	public static final int NX_EXIT_PPPD_FAILURE           = 4;
	public static final int NX_EXIT_NO_ROUTES              = 5;
	public static final int NX_EXIT_PPPD_PERMISSION_FAILURE= 6;
    public static final int NX_EXIT_SERVER_ERROR           = 7;
	public static final int NX_EXIT_EPCCHECK_FAILURE       = 8;

	private static final Logger logger = Logger.getLogger(NetExtenderControl.class.getName());

	/**
	 * Set once in the constructor; every GUI callback in this class routes through it, including
	 * its mainFrame as dialog parent.
	 */
	NetExtender ownerNetExtender;

	/**
	 * Cached object returned by getInstance; created lazily on the first call.
	 */
	private static NetExtenderControl instance=null;

	/**
	 * Written by run() when launchNX returns and read through getRetVal; it reads 0 until run()
	 * has finished.
	 */
	int retVal=0;

	// native methods
	native int launchNX(String dialupDir);
	public native void onNxExit();
	public native void nxlog(int log_priority,String text);
	public native void setUsername(String uname);
	public native void setPassword(byte[] pass);
	public native void setEncryptedPassword(byte[] encrypted_pass);
	public native void setDomain(String domain);
	public native void setDestination(String destination);
	public native void setSessionId(String sessionId);
	public native void setTrustCert(int trustCert);

	native int disconnectNX();
	public native boolean isConnected();
	public native int getNetExtenderState();
	native boolean isAuthFailed();
	native String getAuthMessage();
	public native String getClientIPv6Addr();
	public native String getTxBytes();
	public native String getRxBytes();
	public native String getRoutes();
	public native DNSSettings getDnsSettings();

	/**
	 * The constructor passes false for exceptionOnBreak when os.version starts with "10.4", and
	 * true otherwise.
	 */
	native void registerNXControlClass(NetExtenderControl nxc, boolean exceptionOnBreak);

	public native Profile[] loadSavedProfiles() throws IOException;
	public native String[] getLogCategoryTitles();
	public native String[] getLogPriorityNames();
	public native int getLogPriority(int category);
	public native void setLogPriority(int category, int priority);
	/**
	 * Saves with no specific profile and options_only false.
	 */
	public void saveProfiles() throws IOException { saveProfiles(null, false); }
	public native void saveProfiles(Profile profile, boolean options_only) throws IOException;
	public native void deleteAllSavedProfiles();
	public native int generateTsr(String dialupDir) throws IOException;
	public native boolean sendPassChange(String profile, String uname, String domain, byte[] newpass,byte[] oldpass, String[] prompts); 
	public native boolean fixPppdPermission();
	public native boolean isInstallNeeded();
	public native int getCopyrightYear();
	public native boolean isRunningInApplicationsDir();
	public native boolean createPidLockFile();
	public native void verifyRootCAFile(boolean old_default);

	public native boolean isUninstallAfterExit();
	public native boolean isExitAfterDisconnect();
	public native boolean isNoProfileCreate();
	public native boolean isAllowSavePassword();
	public native boolean isAllowSaveUser();
	public native int getPwdExpDays();
	public native boolean mayUserChangePassword();

	// "preference" methods
	public native boolean isUninstallAfterExitPref();
	public native void setUninstallAfterExitPref(boolean b);
	public native boolean isAutoReconnectPref();
	public native void setAutoReconnectPref(boolean b);
	public native int getMtuPref();
	public native void setMtuPref(int mtu);
	public native boolean isPppSyncPref();
	public native void setPppSyncPref(boolean b);
	public native int getDnsModePref();
	public native void setDnsModePref(int dnsmode);

	/**
	 * Tries System.loadLibrary, which searches java.library.path, then falls back to the absolute
	 * path /usr/lib/ plus the platform-mapped name, such as libNetExtender.so on Linux. If both
	 * fail it logs each java.library.path entry, shows a modal error dialog and exits with status
	 * 1, so class initialization never completes without the library.
	 */
	private static void loadJniLibrary() {
		String psep = System.getProperty("path.separator");
		String libName = System.mapLibraryName("NetExtender");
		logger.fine("Loading JNI library: " + libName);
		try {
			System.loadLibrary("NetExtender");
			logger.fine("JNI library loaded successfully.");
		} catch (Throwable t) {
			logger.fine("Could not find JNI library in java.library.path");
			String libFilename = "/usr/lib/" + libName;
			logger.fine("Loading JNI library: " + libFilename);
			try {
				System.load(libFilename);
				logger.fine("JNI library loaded successfully.");
			} catch (Throwable t2) {
				logger.severe("Could not load " + libName);
				String libPath = System.getProperty("java.library.path");
				if (libPath != null) {
					logger.severe("Contents of java.library.path:");
					// split treats psep as a regular expression; the usual separators ':' and ';'
					// have no special meaning there.
					String[] libPaths = libPath.split(psep);
					for (int i=0; i<libPaths.length; i++) {
						logger.severe("  " + libPaths[i]);
					}
				} else {
					logger.severe("java.library.path is null");
				}
				logger.severe("Exiting NetExtender.");
				String nL = System.getProperty("line.separator");
				String sr = "There was a problem loading the NetExtender JNI library." + nL +
				"Please reinstall NetExtender, and make sure you have a" + nL +
				"compatible version of Java installed.  DalviVik recommends" + nL +
				"Sun Java 1.4 or higher.";
				logger.severe(nL + sr + nL + nL + "Press CTRL-C to exit");
				JOptionPane.showMessageDialog(null, sr, "NetExtender Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
	}

	static {
		// Runs once, on first use of the class, so the native methods are bound before any
		// constructor calls registerNXControlClass.
		loadJniLibrary();
	}

	/**
	 * The first call constructs the object, stores it, then initializes logging; later calls
	 * return the stored object without touching logging again.
	 */
	public static NetExtenderControl getInstance() {
		if (instance != null) return instance;

		instance=new NetExtenderControl();

		NetExtender.initLogging2();

		logger.fine("NetExtenderControl: initialized ... ");
		return instance;
	}

	private NetExtenderControl() {
		// The owner is assigned before registration so it is already set when the object is handed
		// to the native side.
		ownerNetExtender = NetExtender.getInstance();

		// make NetExtenderControl keep a handle to the C-side NetExtenderControl
		// object so that the C-side class can execute java callback methods within
		// this java object.
		registerNXControlClass(this, !(System.getProperty("os.version").startsWith("10.4")));
	}

	/* this is what is run from the run function of the thread that
	 * will be called by start() in the caller
	 */
	public void run() {

		// Passes an empty dialupDir; the thread stays in this method until launchNX returns.
		logger.fine("NetExtenderControl: Launching NetExtender...");
		retVal = launchNX("");
		logger.fine("NetExtenderControl: NetExtender exited");
	}


	public int getRetVal() {
		return retVal;
	}


	/**
	 * Maps an exit code from the native side to GUI updates. Specific codes are tested first, so
	 * isAuthFailed() is consulted only for other codes: for example, exit_code 1 with the auth
	 * flag set sends "auth_failed" instead of "disconnected". Most branches send "disconnected"
	 * and then show a message.
	 */
	public void notifyOfNXExit(
  		int  exit_code,
	    boolean  may_re_conect ) {
		logger.finer( "notifyOfNXExit("+exit_code+", "+may_re_conect+")" );
		// Read once up front; used by the success, server-error and fallback branches.
		String authMsg = getAuthMessage();
		if( exit_code==NX_EXIT_SUCCESS ) {
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 
			if (authMsg!=null)
				ownerNetExtender.displayErrorMessage(authMsg);
			else
				ownerNetExtender.displayErrorMessage("NetExtender disconnected");
		} else if (exit_code==NX_EXIT_EPCCHECK_FAILURE) {
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 
			ownerNetExtender.displayErrorMessage("Epc check failed");
		}else if( exit_code==NX_EXIT_PPPD_FAILURE ) {   
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 
			ownerNetExtender.displayErrorMessage("Failed to connect - check log for details" );
			// Opens the log after the error message so the user can find the details.
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "show_log" ) );		  
		} else if( exit_code==NX_EXIT_PPPD_PERMISSION_FAILURE ) {   
			// Because of short-circuit evaluation, the fix is attempted only on Mac after the user
			// presses OK; if it succeeds, no "disconnected" event is sent and a reconnect is
			// forced.
			if( NetExtender.isMacMode() &&   // double check
				promptForMaintenance() &&
				fixPppdPermission() ) {
				// re-connect if fixed
				may_re_conect=true;
			} else {
				ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 
				ownerNetExtender.displayErrorMessage("Failed to connect - check log for details" );
			}
		} else if( exit_code==NX_EXIT_NO_ROUTES ) {   
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 
			ownerNetExtender.displayErrorMessage("Failed to connect - No routes found. Contact your administrator for assistance.");
		} else if( exit_code==NX_EXIT_SERVER_ERROR ) {/// when it boils down to an server error 
				ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 
				// With a server message, only that message is shown; without one, a generic
				// message is shown and the log is opened.
				if (authMsg!=null)
					ownerNetExtender.displayErrorMessage(authMsg);
				else{
					ownerNetExtender.displayErrorMessage("Failed to connect - check log for details" );
					ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "show_log" ) );	
				}
				
		} else if ( isAuthFailed() ) {
			// auth_failed
			// send an auth_failed action event to NetExtender to put it
			// into the auth_failed state so that the user can reconnect
			// from said state
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "auth_failed" ) ); 
			// check for password expiration
			int pwd_exp_days = getPwdExpDays();
			// Only a negative day count triggers the warning, and only if the user may change the
			// password: -3 warns, while 0 or 5 does not.
			if( pwd_exp_days<0 && mayUserChangePassword() )
				ownerNetExtender.showPasswordExpirationWarning(pwd_exp_days);
		} else {
			ownerNetExtender.actionPerformed( new ActionEvent( this, 0, "disconnected" ) ); 

			if (authMsg!=null)
				ownerNetExtender.displayErrorMessage(authMsg);
			else
				ownerNetExtender.displayErrorMessage("Failed to connect" );
		}

		if( may_re_conect ) {
			// reconnect after we return from this function
			Thread reconnect_thread = new Thread() {
				public void run() {
					ownerNetExtender.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "reconnect" ) );
				}
			};

			reconnect_thread.start();
		}
	}

	/**
	 * Returns true only when the user presses OK; Cancel or closing the dialog gives false.
	 */
	public boolean promptForMaintenance() {
		return (
			JOptionPane.showConfirmDialog( 
				ownerNetExtender.mainFrame,
				"NetExtender needs to perform maintenance tasks.\nYou will need to enter your Mac administrator password in the next window.",
				"NetExtender Error", 
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE ) == JOptionPane.OK_OPTION );
	}
	  
	/**
	 * Gets the password as chars, converts it to UTF-8 bytes, then zeroes the char array; the
	 * returned bytes are left for the caller to handle.
	 */
	public byte[] getPassFromGUI(String tfmessage) {
		char[] password;
		byte[] byte_password;
		logger.finer("getPassFromGUI: tfmessage = " + tfmessage);
		password = ownerNetExtender.promptForPassword(tfmessage);
		logger.finer("password going back to net extender is " +
		    (password == null ? "null" : "not null"));
		byte_password=ArrayConversion.charArrayToUtf8ByteArray(password);
		if (password != null) Arrays.fill(password, (char)0);
		return byte_password;
	}
	  
	/**
	 * Same conversion and wiping as getPassFromGUI, but for a new RSA PIN.
	 */
	public byte[] getRsaNewPinFromGUI(String tfmessage) {
		char[] password;
		byte[] byte_password;
		logger.finer("getRsaNewPinFromGUI: tfmessage = " + tfmessage);
		password = ownerNetExtender.getRsaNewPin(tfmessage);
		logger.finer("RSA new PIN going back to net extender is " +
			(password == null ? "null" : "not null"));
		byte_password=ArrayConversion.charArrayToUtf8ByteArray(password);
		if (password != null) Arrays.fill(password, (char)0);
		return byte_password;
	}

	/**
	 * Same pattern, for the RSA system PIN reply.
	 */
	public byte[] getRsaSysPinFromGUI(String tfmessage) {
		char[] password;
		byte[] byte_password;
		logger.finer("getRsaSysPinFromGUI: tfmessage = " + tfmessage);
		password = ownerNetExtender.getRsaSysPin(tfmessage);
		logger.finer("RSA sys PIN reply going back to net extender is " +
			(password == null ? "null" : "not null"));
		byte_password=ArrayConversion.charArrayToUtf8ByteArray(password);
		if (password != null) Arrays.fill(password, (char)0);
		return byte_password;
	}
	  
    /**
     * Same pattern, for the RSA next-token code.
     */
    public byte[] getRsaNextTokenFromGUI(String tfmessage) {
	  char[] password;
	  byte[] byte_password;
	  logger.finer("getRsaNextTokenFromGUI: tfmessage = " + tfmessage);
	  password = ownerNetExtender.getRsaNextToken(tfmessage);
	  logger.finer("RSA next token result going back to net extender is " +
		           (password == null ? "null" : "not null"));
	  byte_password=ArrayConversion.charArrayToUtf8ByteArray(password);
	  if (password != null) Arrays.fill(password, (char)0);
	  return byte_password;
	}

	/**
	 * Modal dialog over the main frame; blocks the calling thread until dismissed.
	 */
	public void showMessageBox(String msg) {
	    JOptionPane.showMessageDialog( ownerNetExtender.mainFrame, msg );
	}

	/**
	 * Passes the owner's answer back unchanged.
	 */
	public int getCertVerifyConfirmFromGUI( String sbjName,  byte[] certInfo) {	
		return ownerNetExtender.getCertVerifyConfirm(sbjName, certInfo);
	}
	
	/**
	 * Converts to UTF-8, hands the bytes to the native setter, then zeroes that byte copy; the
	 * caller's char array is not cleared here.
	 */
	public void setPassword(char[] passphrase) {
		byte[] byte_passphrase=ArrayConversion.charArrayToUtf8ByteArray(passphrase);
		setPassword(byte_passphrase);
		Arrays.fill(byte_passphrase, (byte)0); 
	}
	
	/**
	 * Opens the server's remediation page with "open" on Mac; elsewhere it uses xdg-open if
	 * present, otherwise firefox. If neither exists, it shows the link in a message box.
	 */
	public void launchRemediationURL(String server) {
		String[] cmdarr=null;
		if( NetExtender.isMacMode() ) {
			cmdarr = new String[]{"open", String.format("https://%s/cgi-bin/geoBotCaptcha?target=nx",server)};
		} else {
			if(new File("/usr/bin/xdg-open").exists()) { //gnome or KDE
				cmdarr = new String[]{"/usr/bin/xdg-open", 
						String.format("https://%s/cgi-bin/geoBotCaptcha?target=nx", server)}; 
			} else if (new File("/usr/bin/firefox").exists()){ 
				//anything else but make sure firefox is there
				cmdarr = new String[]{"/usr/bin/firefox",
						String.format("https://%s/cgi-bin/geoBotCaptcha?target=nx", server)}; 			
			}
		}
		
		if (cmdarr!=null) {
			logger.fine("open URL with command:"+cmdarr[0]);
	    	try {
	    		// The launched process is not waited on; a failure to start it is only logged.
	    		Runtime.getRuntime().exec(cmdarr);
	    	}catch(Throwable t) {
	    		logger.warning("Open remediation URL failed");
	    	}
    	}else {
    		showMessageBox(String.format("Please open following link on browser to authenticate yourself:\n%s",
    						"\"https://"+server+"/cgi-bin/geoBotCaptcha?target=nx\""));
    		
    	}
	}
	
	
}
