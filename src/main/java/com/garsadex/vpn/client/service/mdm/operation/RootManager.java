/*
 * Detects and uses root by looking for an "su" binary in a fixed list of directories and by
 * running "su". isRooted only checks that the file exists. hasRootPermission, and
 * upgradeRootPermission(int) on a new thread, run su for each found path until one exits with code
 * 0. The async version reports its result to the registered listener. execSuperCommand sends one
 * command to a root shell.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.DataOutputStream;
import java.io.File;

public class RootManager {

	OnUpgradeRootListener mListener = null;
	
	static final String[] SU_BINARY_PATH = {"/system/bin", "/system/xbin", "/system/sbin", "/vendor/bin", "/sbin"};
	
	public interface OnUpgradeRootListener {
		
		void onUpgradeRootResult(boolean isRoot);
	}
	
	/**
	 * Starts "su" by name, writes an empty line and "exit", and returns true only when the process
	 * exits with code 0; any exception or non-zero exit gives false.
	 */
	static boolean upgradeRootPermission(String pkgCodePath, int timeout) {
		
        Process process = null;
        DataOutputStream os = null;
        
        try {	
        	
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            
            int code = process.waitFor();
            if (code == 0) {
            	return true;
            }
        }
        catch (Exception e) {

        }
        finally {
        	
            // The stream is closed and the process destroyed on every path, including the early
            // return of true.
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            }
            catch (Exception e) {
            }
        }
        
        return false;
	}
	
	/**
	 * A null listener is ignored, so the previous listener stays registered.
	 */
	public void registerUpgradeRootListener(OnUpgradeRootListener listener) {
		
		if (listener != null) {
			mListener = listener;
		}
	}
	
	/**
	 * The listener is called on the new thread, not on the caller's thread.
	 */
	public void upgradeRootPermission(final int timeout) {
		
		new Thread(new Runnable() {

			@Override
			public void run() {

		        boolean success = false;
		        
		        // Directories are tried in order and the loop stops at the first success; if no su
		        // file exists, the result stays false.
		        for(String path : SU_BINARY_PATH) {
		        	File f = new File(path, "su");
		        	if(f.exists())
		        	{
		        		success = RootManager.upgradeRootPermission(f.getAbsolutePath(), timeout);
		        		if(success) {
		        			break;
		        		}
		        	}
		        }
				
				if (mListener != null) {
					mListener.onUpgradeRootResult(success);
				}
			}
		}).start();
	}
	
    /**
     * Writes cmd followed by "exit" to the root shell; returns true only when the shell exits with
     * code 0.
     */
    public static boolean execSuperCommand(String cmd) {
    	
        Process process = null;
        DataOutputStream os = null;
        
        try {	
        	
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            
            int code = process.waitFor();
            if (code == 0) {
            	return true;
            }
        }
        catch (Exception e) {
        	
        	Log.debug("wtr test", "getRootAhth Exception: " + e.getMessage());
        	return false;
        }
        finally {
        	
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        
        return false;
    }
    
    /**
     * Same search as the async version, but it blocks the caller and returns the result directly.
     */
    public static boolean hasRootPermission() {
    	
    	boolean success = false;
    	
        for(String path : SU_BINARY_PATH) {
        	File f = new File(path, "su");
        	if(f.exists())
        	{
        		success = RootManager.upgradeRootPermission(f.getAbsolutePath(), 5);
        		if(success) {
        			break;
        		}
        	}
        }
    	
    	return success;
    }
    
    /**
     * Checks only whether the file exists; nothing is run.
     */
    public static boolean isRooted() {
    	
    	for(String path : SU_BINARY_PATH) {
        	File f = new File(path, "su");
        	if(f.exists())
        	{
        		return true;
        	}
    	}
    	return false;
    }
}
