/*
 * Uninstalls the application for the current user. With no arguments it asks for confirmation in a
 * dialog; with any argument it skips every dialog and goes ahead. Confirmed steps run in a fixed
 * order: a server request to the URL stored in preferences, removal of the preferences node, then
 * stopping the app and deleting its files through shell commands. A failed step is printed and the
 * next step still runs. The program always ends with exit code 0.
 */
package com.bralatec;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class RemoveBralatecMac {
	
	public static void main(String[] args) {
		
		System.out.println("Uninstalling Bralatec on this Mac...");
		
		boolean uiEnabled = args.length == 0;
		
		// Closing the dialog returns CLOSED_OPTION, which, like NO_OPTION, skips every step.
		int yesNo = (!uiEnabled) ?
				JOptionPane.YES_OPTION : 
				JOptionPane.showConfirmDialog( null, "Are you sure you want to uninstall Bralatec?", "Bralatec Uninstall", JOptionPane.YES_NO_OPTION);
		
		if (yesNo == JOptionPane.YES_OPTION){
			// Must come before RemovePrefs, because the URL it needs is stored under the
			// "bralatec" node that RemovePrefs deletes.
			sendDeleteClientContentToServer();
			RemovePrefs.removeBralatecPrefs();
			removeBralatecFiles();
			System.out.println("...Done uninstalling Bralatec for Mac");
			
			if (uiEnabled){
			
				JOptionPane.showMessageDialog(
						null,
						"Bralatec has been uninstalled from this computer.\n\n" +
						"To complete the process: \n" +
						"1. Uninstall the Bralatec extensions from the Safari, Firefox and Chrome browsers\n" +
						"(if you installed these extensions).\n" +
						"2. Reset your browsers' homepage and search-provider, if you like.",
						"Bralatec Uninstall",
						JOptionPane.INFORMATION_MESSAGE
						);
				
				//open the uninstall page in a browser
				runShellCmd( new String[]{ "open", "http://www.uninstall-page.example/uninstall" } );
			}
		}
		// Ends the JVM even while the shared, non-daemon timer thread in CommandLineUtils is still
		// alive.
		System.exit(0);
	}

	/**
	 * Returns true when no URL is stored, and false when a URL is stored but the request throws or
	 * gets a status other than 200.
	 */
	private static boolean sendDeleteClientContentToServer() {
		boolean ret = true;
		
		Preferences userRoot = Preferences.userRoot();
		
		Preferences websyncPrefs = userRoot.node("bralatec/websync");
		
		String deleteContentUrl = websyncPrefs.get("deleteClientContentUrl", null);
		
		if (deleteContentUrl != null && deleteContentUrl.length() > 0){
			
			System.out.println("Sending delete-client-content request to: "+ deleteContentUrl);
			
			ret = false;
			
			HttpURLConnection conn = null;
			
			try{
				URL url = new URL(deleteContentUrl);
				
				conn = (HttpURLConnection) url.openConnection();

				// openConnection does not connect; getResponseCode sends the request, by default a
				// GET, and waits for the status.
				ret = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);

			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if (conn != null){
					conn.disconnect();
				}
			}
		}
		else{
			System.out.println("no client-content delete url to call");
		}
		
		System.out.println("sendDeleteClientContentToServer()=="+ ret);
			
		return ret;
	}

	private static void removeBralatecFiles() {
		
		String userHome = System.getProperty("user.home");
		
		//1. stop bralatec engine
		runShellCmd(new String[]{"killall", "Bralatec"});
				
		//2. delete app and files
		runShellCmd(new String[]{"rm", "-r","/Applications/Bralatec.app"});
		runShellCmd(new String[]{"rm", "-r", userHome +"/Library/Application Support/Bralatec"});
		runShellCmd(new String[]{"rm", "-r", userHome +"/Library/Preferences/com.bralatec.settings.plist"});
		runShellCmd(new String[]{"rm", "-r", userHome +"/Library/Application Support/Mozilla/Extensions/{ec8030f7-c20a-464f-9b0e-13a3a9e97384}/personalization_sensor@bralatec.com"});
		runShellCmd(new String[]{"rm", "-r","/Library/LaunchAgents/com.bralatec.engine.plist"});
		// The uninstaller removes its own app bundle last.
		runShellCmd(new String[]{"rm", "-r","/Applications/Uninstall Bralatec.app"});
	}

	/**
	 * Each command gets the one-minute default timeout, and only its standard output is printed.
	 */
	public static void runShellCmd(String[] cmd){
		
		System.out.printf("executing command: %s\n", Arrays.toString(cmd));
		
		CommandLineUtils.ExecuteProcessResult result = CommandLineUtils.executeProcessSynch(cmd);
		
		// result is null when the command failed to start or timed out
		if (result != null){
			System.out.println( result.output );
		}
	}
}
