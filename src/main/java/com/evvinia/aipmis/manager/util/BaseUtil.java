/*
 * Locates files for the application: paths under an evvinia folder in the user's home, a daily log
 * that lines are appended to, and a depth-first search by file name. writePacket and the
 * properties reader both build their paths through getRelativeFilePath, and findFileInParentDir
 * hands the parent of the working directory to the recursive acquiredFileName.
 */
package com.evvinia.aipmis.manager.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**  
* @类描述:  基本工具类
*  
*/
public class BaseUtil {

	/**
	 * Builds user.home/evvinia/filename after URL-decoding the home path. Returns an empty string
	 * if UTF-8 decoding is unsupported.
	 */
	public static String getRelativeFilePath(String filename) {
		String url = "";
		try {
			url =  URLDecoder.decode(System.getProperty("user.home"), "utf-8") + 
					System.getProperty("file.separator") + "evvinia" + 
					System.getProperty("file.separator") + filename;
			System.out.println("url:" + url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static void writePacket(String info){
		 Date date = new Date();
		 // One Date feeds both the day in the file name and the timestamp on the line, so an entry
		 // always lands in the file for the day it is stamped with.
		 SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		 File file = new File(getRelativeFilePath("BankCard"+dateformat.format(date)+"LOG.txt"));
		 dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 try {
			RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
			long fileLength = randomFile.length();
			// Seeking to the current length makes the write an append, and mode rw creates the
			// file when it is absent.
			randomFile.seek(fileLength);
			String infos =dateformat.format(date)+": "+info+"\r\n";
			
			// getBytes encodes with the platform's default charset.
			randomFile.write(infos.getBytes());
			randomFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String acquiredFileName(File file,String filename) {
		
		String url=null;
		if(!file.isFile()){
			File[] fileLists =file.listFiles();
			// listFiles gives null for a path that is gone or can't be read: nothing is found there.
			for(int i=0;fileLists != null && i<fileLists.length;i++){
				System.out.println(fileLists[i].getName());
				// Names are compared after trimming both sides, and the search is depth-first: a
				// match inside an earlier subdirectory wins over a later entry at this level.
				if(fileLists[i].getName().trim().equals(filename.trim())){
					url = file.getAbsolutePath()+System.getProperty("file.separator")+fileLists[i].getName();
					break;
				}else if(fileLists[i].isDirectory()){
					url = acquiredFileName(fileLists[i], filename);
					if(url != null){
						break;
					}
				}
			}
			
		}else{
			System.out.println("您给定的是一个文件");
		}
		
		return url;
	}
	
	// Searches the parent directory of the working directory for the given file name
	public static String findFileInParentDir(String filename)
	{
		String currentPath = System.getProperty("user.dir");
		// The separator is escaped because split takes a regex; for /home/app/run the parts are
		// "", home, app, run, and the loop below drops the last, giving /home/app/.
		String tempString[]=currentPath.split("\\"+System.getProperty("file.separator"));
		String path = "";
		for(int i=0;i<tempString.length-1;i++){
			path += tempString[i]+System.getProperty("file.separator") ;
		}
		System.out.println(path);
		File file= new File(path);
		
		return acquiredFileName(file, filename);
	}
}
