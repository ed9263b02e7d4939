/*
 * Keeps table and field metadata in step by storing, in a per-installation key file, the highest
 * table and field ids seen last time, and passing any newer id ranges to TableManager. The
 * constructor derives the key file name and ends the root path with a separator. At startup,
 * doWithFiles(true) prepares the syctable directory, then doSynchronize compares the stored ids
 * with the current ones, and at shutdown doWithFiles(false) removes the directory.
 */
package net.zalrovia.common;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import net.risesoft.y9.util.InetAddressUtil;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class SynchronizeTableField {
	private String keyFile = null;
	private String rootPath = null;

	/**
	 * The key name is an MD5 of the local address, database URL and user, so each host and
	 * database pair gets its own file. If any lookup fails, keyFile stays null and doSynchronize
	 * does nothing.
	 */
	public SynchronizeTableField(String rootPath) {
		try {
			String ip = InetAddressUtil.getLocalAddress().getHostAddress();
			String url = Configuration.getInstance().getDB_Url();
			String user = Configuration.getInstance().getDb_User();
			keyFile = new MD5().getMD5ofStr(ip + url + user);
		} catch (Exception e) {

		}
		this.rootPath = rootPath;
		if (!this.rootPath.endsWith(File.separator)) {
			this.rootPath += File.separator;
		}
	}

	// 实现与文件同步功能
	public void doSynchronize() {
		int maxTableId = 0;
		int maxFieldId = 0;
		int newMaxTableId = 0;
		int newMaxFieldId = 0;
		// 若不能获取key，则不能处理
		if (this.keyFile == null) {
			return;
		}
		Connection conn = null;
		try {
			// 从文件中取id
			int[] storedIds = readIdsFromFile();
			conn = ConnectionManager.getInstance().getConnection();
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			newMaxTableId = tm.getMaxTableId() - 1;
			newMaxFieldId = tm.getMaxTableFieldId();
			// A first run only records the current ids as a baseline, so existing tables are not
			// treated as new.
			if (storedIds == null) {
				//没有生成文件，除生成文件外不做任何操作 
				Tools.writerTextFile(this.rootPath + "syctable" + File.separator + this.keyFile, newMaxTableId + "\r\n" + newMaxFieldId);
				return;
			}

			maxTableId = storedIds[0];
			maxFieldId = storedIds[1];

			if (!(newMaxTableId == maxTableId && newMaxFieldId == maxFieldId)) {
				HashMap tables = null;
				// Tables are synchronized before fields because the field call receives the map of
				// tables just added. That map stays null when there are no new tables.
				if (newMaxTableId > maxTableId) {
					tables = tm.synchronizeTable(maxTableId, newMaxTableId);

				}

				if (newMaxFieldId > maxFieldId) {
					tm.synchronizeTableField(maxFieldId, newMaxFieldId, tables);

				}
				// 往key文件中更新新的maxtableid和maxfieldid
				Tools.writerTextFile(this.rootPath + "syctable" + File.separator + this.keyFile, newMaxTableId + "\r\n" + newMaxFieldId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
	}

	// 读取id文件
	private int[] readIdsFromFile() {

		File file = new File(this.rootPath + "syctable" + File.separator + this.keyFile);
		if (!file.exists()) {
			return null;
		}
		try {
			String values = Tools.readTextFile(this.rootPath + "syctable" + File.separator + this.keyFile);
			// The file holds the two ids on CRLF-separated lines. A missing second line throws,
			// and like a non-integer line it yields null, so doSynchronize rewrites a baseline.
			String[] lines = values.split("\r\n");
			if (!StringTools.isInteger(lines[0]) || !StringTools.isInteger(lines[1])) {
				return null;
			}
			return new int[] { Integer.parseInt(lines[0]), Integer.parseInt(lines[1]) };
		} catch (Exception e) {
			return null;
		}

	}

	// 当启动和关闭时，需要对目录及文件进行管理
	public void doWithFiles(boolean isCreate) {
		// 同步文件目录
		File file = new File(this.rootPath + "syctable");
		// On shutdown, each file inside syctable is deleted first, because the directory delete
		// succeeds only once the directory is empty.
		if (!isCreate) {
			if (!file.exists()) {
				return;
			}
			// 删除目录和文件
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			file.delete();
			return;
		}
		if (!file.exists()) {
			file.mkdir();
		}
		//	清除其它的文件
		File[] files = file.listFiles();
		// At startup, key files left by other hosts or databases are removed, keeping only this
		// installation's file.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().equals(this.keyFile)) {
				continue;
			}
			files[i].delete();
		}

	}
}
