/*
 * Holds the app's settings in memory, persists them to a text file in the app's private data
 * directory, and reads and writes newline-separated name lists kept beside it. A new instance
 * starts from the constructor's defaults; loadSettings then overwrites them from settings.txt
 * through parseSettings, callers change them with the setters, and saveSettings writes all
 * eighteen values back in the fixed order that parseSettings reads by position. The static helpers
 * each own one file under getDataDir, and restoreIfMissing can refill that directory from the
 * shared-storage folder of the same name before anything is read.
 */
package com.calmevio.droidmaster.storage;

import android.content.Context;
import android.os.Environment;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.StringCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class SettingsStore
{
    
    /**
     * Set by loadSettings to the context it was given; null until loadSettings runs.
     */
    private Context context;
    
    /** Bits of {@link #getKillMode()}: what a one-click run does. */
    public static final int KILL_END_APPS = 1;
    /**
     * Each constant is a distinct bit, so getKillMode can OR them together and callers can test
     * one with a bitwise AND.
     */
    public static final int KILL_CLEAN_CACHE = 2;
    public static final int KILL_USE_WHITELIST = 4;
    
    
    
    /**
     * Stored and parsed as a decimal long (field 5 of the settings string); 0 until set.
     */
    private long firstTimeAutoClean;

    private boolean isAutoCleanDeleteBrowserFileChecked;

    private boolean isAutoCleanEndAppsChecked;

    private boolean isAutoCleanUpActivated;

    private boolean isAutoCleanUseWhitelistChecked;

    private boolean isCleanCacheChecked;

    private boolean isEndAppsChecked;

    private boolean isOneClickCleanCacheChecked;

    private boolean isOneClickDeleteBrowserFileChecked;

    private boolean isOneClickEndAppsChecked;
    
    private boolean isAutoCleanCleanCacheChecked;

    private boolean isUseWhitelistChecked;

    private boolean isWidgetEnabled;

    private boolean showToast;
    
    /**
     * Field 10 of the settings string, parsed with Integer.parseInt; starts at 0.
     */
    private int valueSpinHours;

    private int valueSpinMinutes;
    
    /**
     * Field 13 of the settings string; the constructor sets it to 3.
     */
    private int widgetUpdateInterval;
    
    private boolean endEverythingOnAutoStart;
    
    

    /**
     * These defaults are also what any field keeps when the settings file is empty or ends before
     * that field's position, because parseSettings only overwrites fields it reaches.
     */
    public SettingsStore()
    {
        endEverythingOnAutoStart = false;
        isAutoCleanUpActivated = false;
        isEndAppsChecked = true;
        isCleanCacheChecked = true;
        showToast = true;
        firstTimeAutoClean = 0L;
        isOneClickEndAppsChecked = true;
        isOneClickCleanCacheChecked = true;
        isOneClickDeleteBrowserFileChecked = false;
        isUseWhitelistChecked = true;
        isAutoCleanCleanCacheChecked = true;
        isAutoCleanUseWhitelistChecked = true;
        isAutoCleanEndAppsChecked = true;
        isAutoCleanDeleteBrowserFileChecked = false;
        setValueSpinHours(0);
        setValueSpinMinutes(0);
        isWidgetEnabled = false;
        setWidgetUpdateInterval(3);
    }
    
    /**
     * Returns true only when a copy from external storage ran without an IOException; false when
     * no copy was needed or it failed.
     */
    public static boolean restoreIfMissing(Context c){
    	File f = new File(SettingsStore.getDataDir(c));
    	File e = new File(SettingsStore.getExternalAppDir(c));
    	
    	// listFiles returns null for a missing or unreadable directory, so the counts stay 0 in
    	// that case. Example: data dir with 3 entries and external dir with 5 gives 3 < 5, so a
    	// copy runs.
    	int len1 = 0;
    	int len2 = 0;
    	if(f.listFiles() != null){
    		len1 = f.listFiles().length;
    	}
    	if(e.listFiles() != null){
    		len2 = e.listFiles().length;
    	}
    	
    	// restore from the external copy when the data dir is missing or has fewer entries
    	if((!f.exists() && e.exists()) || (e.exists() && len1 < len2)){
    		return copyFromExternal(c);
    	}else{
    		return false;
    	}
    }
    
    /**
     * Walks src depth first, mirroring its tree under dest; throws IOException from the first file
     * that cannot be read or written, leaving whatever was already copied in place.
     */
    public static void copyRecursive(File src, File dest) throws IOException {
    	if (src.isDirectory()) {
    		// if directory not exists, create it
    		if (!dest.exists()) {
    			// Only the last path segment is created here, so dest's parent must already exist;
    			// copyFromExternal ensures this for the top level with mkdirs.
    			dest.mkdir();
    		}

    		// list all the directory contents
    		String[] files = src.list();

    		// Child names come from src.list(), and each child is copied into dest under the same
    		// name.
    		for(int i = 0; i < src.listFiles().length; i++){
    			File srcFile = new File(src, files[i]);
    			File destFile = new File(dest, files[i]);
    			// recursive copy
    			copyRecursive(srcFile, destFile);
    		}
    	} else if (!dest.exists()) {
    		// if file, then copy it; an existing file is kept, so the shared copy never replaces
    		// private data
    		// Use bytes stream to support all file types
    		InputStream in = new FileInputStream(src);
    		OutputStream out = null;
    		try {
    			out = new FileOutputStream(dest);
    			// Each read fills at most this many bytes; the loop repeats until read returns -1
    			// at end of file.
    			byte[] buffer = new byte[65533];
    			int length;
    			// copy the file content in bytes
    			while ((length = in.read(buffer)) > 0){
    				out.write(buffer, 0, length);
    			}
    		} finally {
    			// Both streams are closed in finally, so a failed read or write does not leave the
    			// file handles open.
    			in.close();
    			if (out != null) out.close();
    		}
    	}
    }
    
    /**
     * Creates the whole data-directory path first so copyRecursive's single mkdir is never needed
     * at the top level; any IOException turns into a false return.
     */
    private static boolean copyFromExternal(Context c){
    	File extDir = new File(SettingsStore.getExternalAppDir(c));
    	File dataDir = new File(SettingsStore.getDataDir(c));
    	dataDir.mkdirs();
    	try {
    		copyRecursive(extDir, dataDir);
    		return true;
    	} catch (IOException e1) {
    		return false;
    	}
    }

    /**
     * The application's private data directory as reported by its ApplicationInfo; all the files
     * below are named relative to it.
     */
    public static String getDataDir(Context c){
    	return c.getApplicationInfo().dataDir;
    	
    }
    
    /**
     * Loads the app list kept by AppLists
     * @param c
     * @return array string with apps
     */
    public static ArrayList<String> getWhitelistApps(Context c){
    	// Delegates entirely to AppLists; no file in this class is touched.
    	return AppLists.loadDeletedApps(c);
    }
    
    /**
     * Returns null when the file cannot be opened or read, or when closing it fails; an existing
     * empty file gives an empty list. Callers must handle the null.
     */
    public static ArrayList<String> readAutostartList(Context c){
    	BufferedReader br;
    	ArrayList<String> s=new ArrayList<String>();
    	ArrayList<String> res=null;
		try {
			// One entry per line; lines are kept exactly as read, including blanks and duplicates.
			br = new BufferedReader(new FileReader(SettingsStore.getDataDir(c)+"/autostartlist.txt"));
			String line = br.readLine();
	    	while(line != null){
	    		s.add(line);
	    		line=br.readLine();
	    	}
			try {
				br.close();
				res=s;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return res;
    }
    
    /**
     * Reads the list of apps discarded as suspicious from the data directory
     * @param context
     * @return list of discarded suspicious apps
     * @throws FileNotFoundException
     */
    public static ArrayList<String> readNotSuspiciousList(Context context) throws FileNotFoundException{
    	// Every exception is caught inside, so the declared FileNotFoundException is never thrown
    	// from here.
    	BufferedReader br;
    	ArrayList<String> list=new ArrayList<String>();
		try {
			br = new BufferedReader(new FileReader(SettingsStore.getDataDir(context)+"/notsuspicious.txt"));
			String line = br.readLine();
	    	while(line != null){
	    		System.out.println("LINE: "+line+"\n");
	    		list.add(line);
	    		line=br.readLine();
	    	}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the list is reset to empty and an empty file is written, so the next
			// read finds a file and returns an empty list.
			list=new ArrayList<String>();
			writeNotSuspiciousList(list, context);
		}

    	return list;
    }
    
    /**
     * Returns the external path to the app folder
     * @param context
     * @return application root directory
     */
    public static String getExternalAppDir(Context context){
    	// Root of shared external storage joined with the app_name string resource;
    	// restoreIfMissing uses it as the backup location.
    	return Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name);
    }

    /**
     * Reads and decodes the stored remap setting
     * @param context
     * @return the decoded setting, or null if there is none
     */
    public static String readRemapSetting(Context context){
    	// Only the first line of this file is read and passed through StringCodec.decode.
    	File file = new File(SettingsStore.getDataDir(context)+"/remapp.s");
    	String line = null;
    	if(file.exists()){
	    	try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String raw = reader.readLine();
				reader.close();
	            line = StringCodec.decode(raw);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}else{
    		return null;
    	}
    	// Stays null if reading failed, so both a missing file and a read error give null.
    	return line;
    }
	
	/**
     * Reads the whitelist from the data directory, creating a default one if it cannot be read
     * @param context
     * @return ArrayList<String> with the whitelisted apps
     */
    public static ArrayList<String> readWhitelist(Context context){
    	// On any read failure the list is rebuilt from a single default entry and written back, so
    	// the next call finds the file.
    	BufferedReader br;
    	ArrayList<String> list = new ArrayList<String>();
		try {
			br = new BufferedReader(new FileReader(SettingsStore.getDataDir(context)+"/whitelist.txt"));
			String line = br.readLine();
	    	while(line != null){
	    		System.out.println("LINE: "+line+"\n");
	    		list.add(line);
	    		line=br.readLine();
	    	}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			list = new ArrayList<String>();
			String s = DensityUtils.getDefaultWhitelistEntry(context);
	    	// When the default entry is the empty string nothing is added or written, and an empty
	    	// list is returned.
	    	if(!s.equals("")){
	    		list.add(s);
	    		writeWhitelist(list, context);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
			list = new ArrayList<String>();
			String s = DensityUtils.getDefaultWhitelistEntry(context);
	    	if(!s.equals("")){
	    		list.add(s);
	    		writeWhitelist(list, context);
	    	}
		}
    	return list;
    }
    

	/**
	 * Wrapper for a default list saving
	 * @param list list to be saved
	 * @param context application context
	 */
	public static void applyListToApp(ArrayList<String> list, Context context, AppInfo info){
		// Wraps the single AppInfo in a one-element list so both wrappers reach
		// AppLists.saveDeletedApps in the same form.
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		apps.add(info);
		AppLists.saveDeletedApps(list, context, apps);
	}
	
	/**
	 * Wrapper for a default list saving
	 * @param list list to be saved
	 * @param context application context
	 */
	public static void applyListToApps(ArrayList<String> list, Context context, List<AppInfo> apps){
		AppLists.saveDeletedApps(list, context, apps);
	}
    
    /**
     * Overwrites the whole file with the list, one entry per line; an empty list leaves an empty
     * file. Errors are printed and swallowed, so the caller cannot tell whether the write
     * succeeded.
     */
    public static void writeAutostartList(ArrayList<String> list, Context c){
    	File file = new File(SettingsStore.getDataDir(c)+"/autostartlist.txt");
    	try{
    		if (!file.exists()) {
    			// Creates the missing data directory before the file; FileWriter below then
    			// truncates any existing content.
    			file.getParentFile().mkdirs();
    			file.createNewFile();
        	}

        	BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        	for(String s : list){
        		writer.write(s);
        		writer.newLine();
        		writer.flush();
        	}
	    	writer.close();
	        
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Saves array of apps already discarded when suspicious to a file in the data directory
     * @param list
     * @param context
     */
    public static void writeNotSuspiciousList(ArrayList<String> list, Context context){
    	// Same format as the whitelist and autostart files: the whole file is replaced, one entry
    	// per line, and errors are printed, not returned.
    	try{
    		File file = new File(SettingsStore.getDataDir(context)+"/notsuspicious.txt");
    		if (!file.exists()) {
    			file.getParentFile().mkdirs();
    			file.createNewFile();
        	}

        	BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        	for(String s : list){
        		writer.write(s);
        		writer.newLine();
        		writer.flush();
        	}
	    	writer.close();
	        
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

	
	/**
     * Saves the whitelisted apps to a file in the data directory
     * @param list
     * @param c
     */
    public static void writeWhitelist(ArrayList<String> list, Context c){
    	// readWhitelist reads this file back line by line, so entries must not contain line breaks
    	// or they split into several entries.
    	try{
    		File file = new File(SettingsStore.getDataDir(c)+"/whitelist.txt");
    		if (!file.exists()) {
    			file.getParentFile().mkdirs();
    			file.createNewFile();
        	}

        	BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        	for(String s : list){
        		writer.write(s);
        		writer.newLine();
        		writer.flush();
        	}
	    	writer.close();
	        
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Parses the key=value# pairs in the order written by saveSettings
     * @param str
     */
    public void parseSettings(String str){
    	
    	// The outer loop repeats the same full parse seven times; each pass resets its counters
    	// and assigns the same values, so the result equals one pass.
    	for(int k=0; k<7; k++){
    		// Field numbers are positional: the n-th '#' sets field n. Key names are never
    		// compared, which is why the lower-case key written for field 11 still lands in
    		// valueSpinMinutes.
    		int field=1;
    		int i=1;
    		int in=0;
    		int fin=0;
    		int ind=0;
    		// Scanning starts at index 1; position 0 is the first key's first letter, which can be
    		// neither '=' nor '#'.
    		while(i<str.length()){
    			// Remembers where the value after the latest '=' begins; the value then runs up to
    			// the next '#'.
    			if(str.charAt(i)=='='){
    				ind=i+1;
    			}
    			if(str.charAt(i)=='#'){
    				fin=i;
    				in=ind;
    				// Booleans are judged by their first character only: "true" becomes "tru" and
    				// gives true; "false" or anything else gives false. An empty value makes the
    				// substring's end fall before its start, throwing
    				// StringIndexOutOfBoundsException, which loadSettings turns into a false
    				// return.
    				if(field==1){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isAutoCleanUpActivated=true;
    					}else{
    						isAutoCleanUpActivated=false;
    					}
    				}
    				if(field==2){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isEndAppsChecked=true;
    					}else{
    						isEndAppsChecked=false;
    					}
    				}
    				
    				if(field==3){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isCleanCacheChecked=true;
    					}else{
    						isCleanCacheChecked=false;
    					}
    				}
    				
    				if(field==4){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						showToast=true;
    					}else{
    						showToast=false;
    					}
    				}
    				
    				if(field==5){
    					// Numeric fields use the full text between '=' and '#'; a non-numeric
    					// value throws NumberFormatException. Example: "firstTimeAutoClean=0#"
    					// yields 0L.
    					this.firstTimeAutoClean=Long.parseLong(str.substring(in, fin));
    				}
    				
    				if(field==6){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isOneClickEndAppsChecked=true;
    					}else{
    						isOneClickEndAppsChecked=false;
    					}
    				}
    				
    				if(field==7){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isOneClickCleanCacheChecked=true;
    					}else{
    						isOneClickCleanCacheChecked=false;
    					}
    				}
    				
    				if(field==8){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isOneClickDeleteBrowserFileChecked=true;
    					}else{
    						isOneClickDeleteBrowserFileChecked=false;
    					}
    				}
    				
    				if(field==9){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isUseWhitelistChecked=true;
    					}else{
    						isUseWhitelistChecked=false;
    					}
    				}
    				
    				if(field==10){
    					valueSpinHours=(Integer.parseInt(str.substring(in, fin)));
    				}
    				
    				if(field==11){
    					valueSpinMinutes=(Integer.parseInt(str.substring(in, fin)));
    				}
    				
    				if(field==12){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isWidgetEnabled=true;
    					}else{
    						isWidgetEnabled=false;
    					}
    				}
    				
    				if(field==13){
    					setWidgetUpdateInterval(Integer.parseInt(str.substring(in, fin)));
    				}
    				
    				if(field==14){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						endEverythingOnAutoStart=true;
    					}else{
    						endEverythingOnAutoStart=false;
    					}
    				}
    				
    				if(field==15){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isAutoCleanEndAppsChecked=true;
    					}else{
    						isAutoCleanEndAppsChecked=false;
    					}
    				}
    				if(field==16){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isAutoCleanCleanCacheChecked=true;
    					}else{
    						isAutoCleanCleanCacheChecked=false;
    					}
    				}
    				if(field==17){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isAutoCleanDeleteBrowserFileChecked=true;
    					}else{
    						isAutoCleanDeleteBrowserFileChecked=false;
    					}
    				}
    				if(field==18){
    					// Si el primer caracter es t o f se lo asigno a la bandera
    					if(str.substring(in, fin-1).charAt(0)=='t'){
    						isAutoCleanUseWhitelistChecked=true;
    					}else{
    						isAutoCleanUseWhitelistChecked=false;
    					}
    				}
    				
    				// Advanced on every '#', so a string with more than eighteen separators leaves
    				// the extras ignored and one with fewer leaves later fields at their current
    				// values.
    				field++;
    			}
    			i++;
    		}
    	}
    }
    
    public long getFirstTimeAutoClean()
    {
        return firstTimeAutoClean;
    }

    public int getValueSpinHours()
    {
        return valueSpinHours;
    }

    public int getValueSpinMinutes()
    {
        return valueSpinMinutes;
    }
    
    public int getWidgetUpdateInterval(){
    	return widgetUpdateInterval;
    }
    
    public boolean isAutoCleanCleanCacheCheckedValue()
    {
        return isAutoCleanCleanCacheChecked;
    }

    public boolean isAutoCleanDeleteBrowserFileCheckedValue()
    {
        return isAutoCleanDeleteBrowserFileChecked;
    }

    public boolean isAutoCleanEndAppsCheckedValue()
    {
        return isAutoCleanEndAppsChecked;
    }

    public boolean isAutoCleanUpActivatedValue()
    {
        return isAutoCleanUpActivated;
    }

    
    public boolean isAutoCleanUseWhitelistCheckedValue()
    {
        return isAutoCleanUseWhitelistChecked;
    }

    public boolean isEndEverythingOnAutoStart()
    {
        return endEverythingOnAutoStart;
    }
    
    public boolean isOneClickCleanCacheChecked()
    {
        return isOneClickCleanCacheChecked;
    }

    public boolean isOneClickEndAppsChecked()
    {
        return isOneClickEndAppsChecked;
    }

    /**
     * The one-click run's actions as the one-click settings' boxes set them: KILL_END_APPS,
     * KILL_CLEAN_CACHE and KILL_USE_WHITELIST added up
     */
    public int getKillMode()
    {
        // Example: one-click end apps on, clean cache off, whitelist on gives 1 | 0 | 4 = 5. The
        // whitelist bit comes from isUseWhitelistChecked, the same flag isUseWhitelistChecked()
        // returns.
        return (isOneClickEndAppsChecked ? KILL_END_APPS : 0) | (isOneClickCleanCacheChecked ? KILL_CLEAN_CACHE : 0)
                | (isUseWhitelistChecked ? KILL_USE_WHITELIST : 0);
    }

    public boolean isShowToast()
    {
        return showToast;
    }

    public boolean isUseWhitelistChecked()
    {
        return isUseWhitelistChecked;
    }

    /**
     * Reads and applies the settings, it will create settings file if it does not exists
     * @param c
     * @return <tt>true</tt> if success, <tt>false</tt> otherwise
     */
    public boolean loadSettings(Context c){
    	
    	
    	
    	this.context = c;
    	
    	// Creates both the directory and an empty settings file if missing, so a first run parses
    	// an empty string, keeps every default and returns true.
    	String savedDir = SettingsStore.getDataDir(c);
    	
    	try {
    		File d = new File(savedDir);
    		if (!d.exists()) {
    			d.mkdirs();
        	}
    		File file = new File(savedDir+"/settings.txt");
    		file.createNewFile();
			FileInputStream fIn = new FileInputStream(file);
			BufferedReader myReader = new BufferedReader (new InputStreamReader(fIn));
			String aDataRow = "";
			String aBuffer = "";
			// Lines are joined with no separator; saveSettings writes a single line, so nothing is
			// lost for files it produced.
			while ((aDataRow = myReader.readLine()) != null) 
			{
				aBuffer += aDataRow ;
			}
			
			// Aca se aplican los settings de la lectura del archivo
			parseSettings(aBuffer);
			myReader.close();
		} catch (Exception e) {
			// Any failure, including a parse exception, returns false after parseSettings may
			// already have set some fields, so the instance can be partly loaded.
			return false;
		}
		return true;
    	
    }

    /**
     * Writes the settings file
     * @return <tt>true</tt> if success, <tt>false</tt> otherwise
     */
    public boolean saveSettings(Context c)
    {
        String savedDir;
        String dataToSave;
        savedDir = SettingsStore.getDataDir(c);
        dataToSave = "";
        // Each entry is key=value#. The order of these eighteen lines must match the field numbers
        // in parseSettings exactly, since it reads by position: adding, removing or reordering one
        // shifts every later value into the wrong field.
        dataToSave = (new StringBuilder()).append(dataToSave).append("isAutoCleanUpActivated").append("=").append(isAutoCleanUpActivated).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isEndAppsChecked").append("=").append(isEndAppsChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isCleanCacheChecked").append("=").append(isCleanCacheChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("showToast").append("=").append(showToast).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("firstTimeAutoClean").append("=").append(firstTimeAutoClean).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isOneClickEndAppsChecked").append("=").append(isOneClickEndAppsChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isOneClickCleanCacheChecked").append("=").append(isOneClickCleanCacheChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isOneClickDeleteBrowserFileChecked").append("=").append(isOneClickDeleteBrowserFileChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isUseWhitelistChecked").append("=").append(isUseWhitelistChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("valueSpinHours").append("=").append(getValueSpinHours()).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("valuespinMinutes").append("=").append(getValueSpinMinutes()).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isWidgetEnabled").append("=").append(isWidgetEnabled).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("widgetUpdateInterval").append("=").append(getWidgetUpdateInterval()).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("endEverythingOnAutoStart").append("=").append(endEverythingOnAutoStart).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isAutoCleanEndAppsChecked").append("=").append(isAutoCleanEndAppsChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isAutoCleanCleanCacheChecked").append("=").append(isAutoCleanCleanCacheChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isAutoCleanDeleteBrowserFileChecked").append("=").append(isAutoCleanDeleteBrowserFileChecked).append("#").toString();
        dataToSave = (new StringBuilder()).append(dataToSave).append("isAutoCleanUseWhitelistChecked").append("=").append(isAutoCleanUseWhitelistChecked).append("#").toString();
        FileOutputStream fOut;
        try
        {
            File file = new File((new StringBuilder()).append(savedDir).append("/settings.txt").toString());
            if(!file.exists()){
    			file.getParentFile().mkdirs();
    			file.createNewFile();
        	}

            
            // FileOutputStream truncates the file, so the new string replaces the old one
            // completely; the text is encoded with the platform's default charset.
            fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(dataToSave.toCharArray());
            myOutWriter.close();
            fOut.close();
        }
        catch(Exception e) { return false; }
        return true;
    }

    
    public void setAutoCleanUpActivated(boolean autoCleanUpActivated)
    {
        isAutoCleanUpActivated = autoCleanUpActivated;
    }
    
    public void setAutoCleanCleanCacheChecked(boolean autoCleanCleanCacheChecked)
    {
        isAutoCleanCleanCacheChecked = autoCleanCleanCacheChecked;
    }
    
    public void setAutoCleanDeleteBrowserFileChecked(boolean autoCleanDeleteBrowserFileChecked)
    {
        isAutoCleanDeleteBrowserFileChecked = autoCleanDeleteBrowserFileChecked;
    }
    
    public void setAutoCleanEndAppsChecked(boolean autoCleanEndAppsChecked)
    {
        isAutoCleanEndAppsChecked = autoCleanEndAppsChecked;
    }
    /**
     * Writes the same field as setAutoCleanUpActivated.
     */
    public void setAutoCleanUpActivatedFlag(boolean autoCleanUpActivatedFlag)
    {
    	isAutoCleanUpActivated = autoCleanUpActivatedFlag;
    }

    public void setAutoCleanUseWhitelistChecked(boolean autoCleanUseWhitelistChecked)
    {
        isAutoCleanUseWhitelistChecked = autoCleanUseWhitelistChecked;
    }

    public void setEndEverythingOnAutoStart(boolean endAppsOnStart)
    {
        endEverythingOnAutoStart = endAppsOnStart;
    }

    public void setFirstTimeAutoClean(long first)
    {
        firstTimeAutoClean = first;
    }

    public void setOneClickCleanCacheChecked(boolean oneClickCleanCacheChecked)
    {
        isOneClickCleanCacheChecked = oneClickCleanCacheChecked;
    }

    public void setOneClickEndAppsChecked(boolean oneClickEndAppsChecked)
    {
        isOneClickEndAppsChecked = oneClickEndAppsChecked;
    }

    public void setShowToast(boolean show)
    {
        showToast = show;
    }

    public void setUseWhitelistChecked(boolean useWhitelistChecked)
    {
        isUseWhitelistChecked = useWhitelistChecked;
    }
    
    /**
     * Sets the hours spinner value
     */
    public void setValueSpinHours(int hours)
    {
        valueSpinHours = hours;
    }

    /**
     * Sets the minutes spinner value
     */
    public void setValueSpinMinutes(int minutes)
    {
        valueSpinMinutes = minutes;
    }
    
    /** Specifies the update interval of the widget <br>
     * Default is 3
     * @param interval
     */
    public void setWidgetUpdateInterval(int interval){
    	// Stored as given; no range is checked here, and parseSettings also calls this for field
    	// 13.
    	this.widgetUpdateInterval = interval;
    }
}
