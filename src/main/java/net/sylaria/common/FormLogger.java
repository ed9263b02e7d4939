/*
 * Appends timestamped text lines to per-name log files in a logs folder under the fileRootPath
 * global parameter, written in the configured save encoding. The folder path is fixed once when
 * the class loads. Each log call creates the folder if needed, formats the current time, and
 * appends to fileName plus ".log".
 */
package net.sylaria.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sylaria.util.Configuration;
import net.sylaria.util.GlobalParameter;

public class FormLogger implements Serializable {
	private static final long serialVersionUID = 1L;

	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	
	private static String rootPath = GlobalParameter.getInstance().getParameter("fileRootPath");
	
	private static final String enter = System.getProperty("line.separator");;
	
	/**
	 * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized log
	 * methods.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	static {
		// A separator is added only when missing, so a root that already ends in one does not get
		// a doubled separator before logs.
		if(!rootPath.endsWith(File.separator)) {
			rootPath += File.separator;
		}
		rootPath += "logs" + File.separator;
	}
	/**
	 * 记录日志
	 * @param fileName 文件名称
	 * @param logMessage 日志消息
	 */
	public static synchronized void log(String fileName, String logMessage) {
		try {
			File folder=new File(rootPath);
			if(!folder.exists()) {
				// mkdir creates only the last folder, so the root directory itself must already
				// exist; otherwise the write fails and the trace is printed.
				folder.mkdir();
			}
			//得到文本描述
			writerTextFile(rootPath + fileName + ".log", sdf.format(Calendar.getInstance().getTime()) + " " + logMessage + enter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writerTextFile(String fullFileName, String content) throws Exception {
		// The true flag opens the file in append mode; closing the stream in finally also covers a
		// failure to create the writer, such as an unknown encoding.
		FileOutputStream fileOutputStream = new FileOutputStream(fullFileName, true);
		try {
			OutputStreamWriter writer = new OutputStreamWriter( fileOutputStream, saveEncoding);
			writer.write(content);
			writer.flush();
			writer.close();
		} finally {
			fileOutputStream.close();
		}
	}
	
	public static synchronized void log(String fileName, String[] logMessages) {
		if(logMessages == null) {
			return;
		}
		try {
			File folder=new File(rootPath);
			if(!folder.exists()) {
				folder.mkdir();
			}
			//得到文本描述
			StringBuffer info = new StringBuffer();
			for(int i = 0; i<logMessages.length; i++) {
				// Each message gets its own timestamp and line, and all of them are written in one
				// append.
				info.append(sdf.format(Calendar.getInstance().getTime())).append(" ").append(logMessages[i]).append(enter);
			}
			writerTextFile(rootPath + fileName + ".log", info.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
