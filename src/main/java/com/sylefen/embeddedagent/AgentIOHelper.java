/*
 * Keeps small pieces of agent state in the app's private storage: a marker file that records that
 * the agent has run, Java-serialized objects stored either at the top level or inside a
 * per-session directory, and raw byte files. The loaders return null instead of throwing when a
 * file is missing, empty or unreadable, so callers must treat null as "nothing stored". The
 * writers log and swallow their exceptions, and the object and byte writers lock the file channel
 * before writing. wipeFiles deletes everything under the app's data directory and its external
 * files directory, except entries named "lib".
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AgentIOHelper {

	/**
	 * Returns true only when the marker cannot be opened. The file's content is never read, so
	 * only whether the file exists matters.
	 */
	public static boolean firstTimeCheck(Context context) {
		try {
			FileInputStream fis = context.openFileInput("EmbeddedAgentHasRun");
			AgentStreamHelper.close(fis);
			return false;
		}catch (FileNotFoundException e){
			return true;
		}
	}

	/**
	 * Failures are logged and ignored, so the next firstTimeCheck returns true as long as one of
	 * these deletes worked.
	 */
	public static void resetAgentHasRun(Context context) {
		try {
			context.deleteFile("EmbeddedAgentHasRun");

			// Delete the marker file by every path form as well
			File dir = context.getFilesDir();
			File file = new File(dir, "EmbeddedAgentHasRun");
			file.delete();

			File file2 = context.getFileStreamPath("EmbeddedAgentHasRun");
			file2.delete();
			
		}catch (Exception e){
			Log.i("EA", "resetAgentHasRun exception: "+e);
		}
	}

	/**
	 * Creates or truncates the marker and writes one zero byte, so every later firstTimeCheck
	 * returns false.
	 */
	public static void agentHasRun(Context context){
		FileOutputStream f = null;
		try{
			f = context.openFileOutput("EmbeddedAgentHasRun", Context.MODE_PRIVATE);
			f.write(0);
		}catch (Exception e){
			Log.w("EA", "Problem marking EmbeddedAgentHasRun file", e);
		}finally {
			AgentStreamHelper.close(f);
		}
	}

	/**
	 * Reads back one serialized object, which the caller must cast. A missing file or a
	 * StackOverflowError gives null silently. An empty file fails on the stream header with
	 * EOFException and also gives null. Other exceptions are logged. The finally block closes the
	 * file stream even on the early return.
	 */
	public static Object loadObject(Context context, String objectName) {
		Object returnObject = null;
		FileInputStream f = null;
		try {
			f = context.openFileInput(objectName);
			ObjectInputStream o = new ObjectInputStream(f);
			returnObject = o.readObject();
			AgentStreamHelper.close(o);
		}catch (FileNotFoundException e){
			// do nothing this ok
		}catch (EOFException e2){
			// an empty file
			return null;
		}catch (StackOverflowError soe) {
			// don't panic continue
		}catch (Exception e) {
			Log.w("EA", "Not to worry: Exception caught trying loadObject", e);
		}finally {
			AgentStreamHelper.close(f);
		}
		return returnObject;
	}

	public static Object loadObjectForSession(Context context, String sessionUID, String objectName){
		Object returnObject = null;

		// With no session there is no directory to look in, so null is returned before storage is
		// touched.
		if(sessionUID == null){
			return returnObject;
		}

		FileInputStream f = null;
		try {
			// getDir creates the session directory if it is missing, and objectName is used as a
			// file name inside it.
			File dir = context.getDir(sessionUID, Context.MODE_PRIVATE);
			String fullPathName = dir.getAbsolutePath() +"/"+objectName;
			Log.d("EA", "loadObject frcom "+fullPathName);

			f = new FileInputStream(fullPathName);
			ObjectInputStream o = new ObjectInputStream(f);
			returnObject = o.readObject();
			AgentStreamHelper.close(o);
		}catch (FileNotFoundException e){
			// do nothing this ok
		}catch (EOFException e2){
			// an empty file
			return null;
		}catch (StackOverflowError soe) {
			// don't panic continue
		}catch (Exception e) {
			Log.w("EA", "Not to worry: Exception caught trying loadObject", e);
		}finally {
			AgentStreamHelper.close(f);
		}
		return returnObject;
	}

	/**
	 * Copies the whole file into memory up to 512 bytes per read. read returns -1 only at end of
	 * file, so every chunk is kept, however short. Returns null on a missing file or a read error,
	 * so an empty array means an existing empty file.
	 */
	public static byte[] loadFile(Context context, String objectName) {
		try {
			InputStream f = new BufferedInputStream(context.openFileInput(objectName), 8192);

			// Read the file contents into a byte[]
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[512];
			while ((nRead = f.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
			f.close();
			return buffer.toByteArray();
		}catch (Exception e){
			Log.w("EA", "error loading file "+ objectName + " exception message is "+e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * openFileOutput in private mode truncates any earlier contents. writeUnshared writes the
	 * object as a fresh copy, not as a back-reference. A value that is not Serializable throws,
	 * and the exception is logged and swallowed.
	 */
	public static void writeObject(Context context, String objectName, Object objectToSave){
		FileOutputStream f = null;
		try{
			Log.d("EA", "writeObject to "+objectName);
			f = context.openFileOutput(objectName, Context.MODE_PRIVATE);

			// Lets do some locking
			f.getChannel().lock();

			ObjectOutputStream o = new ObjectOutputStream(f);
			o.writeUnshared(objectToSave);

			// Closing the object stream flushes its buffered bytes to the file before the finally
			// block closes f.
			AgentStreamHelper.close(o);
		}catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeObject", e);
		}finally {
			AgentStreamHelper.close(f);
		}
	}

	/**
	 * Writes to the same per-session path that loadObjectForSession reads, so the two round-trip.
	 * FileOutputStream truncates an existing file.
	 */
	public static void writeObjectForSession(Context context, String sessionUID, String objectName, Object objectToSave){
		FileOutputStream f = null;
		try{
			File dir = context.getDir(sessionUID, Context.MODE_PRIVATE);
			String fullPathName = dir.getAbsolutePath() +"/"+objectName;

			Log.d("EA", "writeObjectForSession to "+fullPathName);

			f = new FileOutputStream(fullPathName);

			// Lets do some locking
			f.getChannel().lock();

			ObjectOutputStream o = new ObjectOutputStream(f);
			o.writeUnshared(objectToSave);

			AgentStreamHelper.close(o);

			Log.d("EA", "Leaving writeObjectForSession");
		}catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeObject", e);
		}finally {
			AgentStreamHelper.close(f);
		}
	}

	/**
	 * Byte counterpart of loadFile; the content is written unchanged.
	 */
	public static void writeFile(Context context, String filename, byte[] content){
		FileOutputStream f = null;
		try{

			f = context.openFileOutput(filename, Context.MODE_PRIVATE);

			// Lets do some locking
			f.getChannel().lock();

			f.write(content);
			f.close();

		}catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeFile", e);
		}finally {
			AgentStreamHelper.close(f);
		}
	}

	/**
	 * The parent of the cache directory is the app's data directory. Clearing it also removes the
	 * files directory, so stored objects and the marker go, and firstTimeCheck returns true
	 * afterwards.
	 */
	private static void clearApplicationData(Context context) {
		File cache = context.getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteFile(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Does the same sweep over the external files directory, also keeping any "lib" entry.
	 */
	private static void clearExternalData(Context context){
		File externalLoc = context.getExternalFilesDir(null);
		File extAppDir = new File(externalLoc.getPath());
		if(extAppDir.exists()){
			String[] children = extAppDir.list();
			for(String s : children){
				if(!s.equals("lib")){
					deleteFile(new File(extAppDir, s));
				}
			}
		}
	}

	/**
	 * Deletes depth-first, because a non-empty directory cannot be removed. Each recursive call
	 * runs before "&& success", so one failed child does not stop its siblings. Only plain-file
	 * deletes count toward the result: a directory holding a deleted a.txt and an undeletable
	 * b.txt returns false. A null argument counts as success.
	 */
	private static boolean deleteFile(File file) {
		boolean success = true;
		if (file != null) {
			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					success = deleteFile(new File(file, children[i])) && success;
				}
				file.delete();
			} else {
				success = file.delete();
			}
			return success;

		}
		return true;
	}

	/**
	 * Clears internal data first, then external data.
	 */
	public static void wipeFiles(Context context) {
		clearApplicationData(context);
		clearExternalData(context);
	}
}
