/*
 * Keeps named shuffles, each a list of VideoItem, as Java-serialized files in a shuffleCache
 * folder under the app's internal files directory. Every method builds the same path from the
 * shuffle name. saveShuffle creates the folder when needed and writes the whole list, and
 * loadShuffle reads it back.
 */
package com.alvodor.youtuze;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FileHelper {
	
	private String shufflePath;  
	private Context mContext;
	
	public FileHelper(Context context)
	{
		mContext = context;  
         shufflePath = mContext.getFilesDir().getAbsolutePath();//folder we store our shuffle at
        shufflePath+= File.separator+"shuffleCache";  

	}
	
	
	public void deleteShuffle(String shuffleName)
    {
    	File file = new File(new File(shufflePath), shuffleName);
 
    	// Deleting a missing file returns false; the result is only logged.
    	boolean deleted = file.delete();
    	Log.d("FileHelper", "Deleting File:"+shuffleName+" result ="+deleted);
    }
	
	public boolean existsShuffle(String shuffleName)
    {
    	File file = new File(new File(shufflePath), shuffleName);
    	return file.exists();
		
    }
    public ArrayList<VideoItem> loadShuffle(String shuffleName){
    	ArrayList<VideoItem> shuffle=null;
    	File file = new File(new File(shufflePath), shuffleName);
        
    	try(FileInputStream fis=new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis)){
        // The cast is unchecked: a file holding something other than an ArrayList throws here.
        // Like a missing or unreadable file, that ends in the catch, so the caller gets null.
        shuffle=  (ArrayList) ois.readObject(); 
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return shuffle;
    }

    
    public void saveShuffle(String shuffleName, ArrayList<VideoItem> shuffle)
    {
       try{  
          File fileDir = new File(shufflePath);
          if(!fileDir.exists())
          {
              fileDir.mkdirs();
          }

    	   File file = new File(fileDir, shuffleName);
    	   try(FileOutputStream fos= new FileOutputStream(file);
               ObjectOutputStream oos= new ObjectOutputStream(fos)){
           oos.writeObject(shuffle);  
           }
       }catch(Exception e)
       {
           e.printStackTrace();  
       }
    }
  
}
