/*
 * Reads content fully into memory and returns it as Base64 text with Android's DEFAULT flags,
 * which break the output into lines. encode streams from a content Uri through the application's
 * ContentResolver, and encodeFile reads a File with a single read call. Both print the stack trace
 * and return null when they catch a failure.
 */
package com.velvivex.itofoolibrary.util;

import android.net.Uri;
import android.util.Base64;

import com.velvivex.itofoolibrary.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64Utility
{
	private static final String TAG = "Base64Utility";
	
	public static String encode(final Uri uri)
	{
	    InputStream is = null;
	    OutputStream os = null;
		
	    try
		{    	
	    	is = BaseApplication.sharedApplication().getContentResolver().openInputStream(uri);
	    	os = new ByteArrayOutputStream();
	    
	    	// Copies in 32 KB chunks until read returns -1; the whole content is still held in
	    	// memory before encoding.
	    	byte[] bytes = new byte[32 * 1024];
	        int count = -1;
	        while ((count = is.read(bytes)) != -1)
	        	os.write(bytes, 0, count);
	        os.flush();
	        return Base64.encodeToString(((ByteArrayOutputStream) os).toByteArray(), Base64.DEFAULT);
	      
	    }
	    catch(FileNotFoundException e)
		{    	
	         e.printStackTrace();
	         return null;
	    }
	    catch(IOException e)
		{    	
	         e.printStackTrace();
	         return null;
	    }
	    finally
		{  
	        // Each stream is closed in its own try, so a failure closing one still lets the other
	        // be closed.
	        try
			{   
	            if(os != null) os.close(); 
	        }
	        catch(IOException e)
			{    
	        	e.printStackTrace();    
	        }
	        if(is != null)
			{
	            try
				{    
	            	is.close();  
	            }
	            catch(IOException e)
				{    
	            	e.printStackTrace();    
	            }
	        }
	    }
	}
	
	public static String encodeFile(File file)
	{
	    try
		{
			FileInputStream fis = new FileInputStream(file);  
			// The buffer size comes from file.length() cast to int.
			byte[] binaryData = new byte[(int) file.length()];  
			fis.read(binaryData); 
			fis.close();  
			return Base64.encodeToString(binaryData, Base64.DEFAULT);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
