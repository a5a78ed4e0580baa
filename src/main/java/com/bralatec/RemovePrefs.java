/*
 * Deletes the current user's "bralatec" preferences node along with its whole subtree, then
 * flushes the change. It returns true only when no exception occurs.
 */
package com.bralatec;

import java.util.prefs.Preferences;

public class RemovePrefs {

	private static final String BRALATEC_PREFS_NODE = "bralatec";

	public static boolean removeBralatecPrefs(){
	
		return removePrefs(BRALATEC_PREFS_NODE);
	}
	public static boolean removePrefs( String nodePath ){
		
		boolean success = false;
		try {

			Preferences userRoot = Preferences.userRoot();
					
			Preferences myPrefs = userRoot.node(nodePath);
			
			myPrefs.removeNode();
			
			// After removeNode, flush on the removed node writes out the deletion.
			myPrefs.flush();
		
			success = true;
		} 
		catch (Exception e) {
			e.printStackTrace();		
		}
		
		return success;
	}
	public static void main(String[] args) {
		System.out.println("removeBralatecPrefs()=="+ removeBralatecPrefs());
	}

}
