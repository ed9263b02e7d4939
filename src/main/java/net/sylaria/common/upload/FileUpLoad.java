/*
 * Parses a multipart/form-data body from a servlet request or any input stream into form fields,
 * kept in an UpRequest, and uploaded files, kept in UpFiles. Every constructor first picks the
 * input stream, wraps it in a BaseIOInput and then calls init, so all parsing is finished and the
 * stream is closed before the constructor returns. Getters and setLimitType then work on the
 * parsed result only. The first line of the body is taken as the part boundary and is used to
 * split each part's content.
 */
package net.sylaria.common.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;

/**
 * 上传文件的辅助类
 *
 */
public class FileUpLoad {
	/**
	 * The default comes from the shared Configuration; the constructor that takes an encoding
	 * overwrites it before init decodes any header line.
	 */
	private String encoding = Configuration.getInstance().getSaveEncoding();
	private InputStream input;
	private byte[] boundary;
	private int lenBoundary;// 分隔符的长度
	private int fileCount = 0;

	private long limitSingleSize;

	private String limitType = "";

	// 非文件内容
	public UpRequest request;

	private String queryString = null;

	// 文件内容
	private UpFiles upFiles;

	BaseIOInput bio = null;

	/**
	 * Carriage return and line feed, used as the delimiter for skipping the rest of a line.
	 */
	private static final byte[] CRLF = { 13, 10 };

	public FileUpLoad(InputStream input) throws Exception {
		this.input = input;
		this.bio = new BaseIOInput(this.input);
		this.init();
	}

	/**
	 * Used only by testUpload; startCursor goes straight to BaseIOInput.
	 */
	private FileUpLoad(InputStream input, int startCursor) throws Exception {
		this.input = input;
		this.bio = new BaseIOInput(this.input, startCursor);
		this.init();
	}

	/**
	 * When testSave is true, the request body is first copied to a file and then read back from
	 * it.
	 */
	public FileUpLoad(HttpServletRequest request, boolean testSave)
			throws Exception {
		queryString = Tools.getQueryString(request);

		if (testSave) {
			this.testSaveContent(request);
			this.input = this.getTestInputStream();
		} else {
			this.input = request.getInputStream();
		}

		this.bio = new BaseIOInput(this.input);
		this.init();
	}

	private InputStream getTestInputStream() throws Exception {
		File testFile = new File("d:\\temp\\up.txt");
		return new FileInputStream(testFile);
	}

	public FileUpLoad(HttpServletRequest request) throws Exception {
		queryString = Tools.getQueryString(request);
		this.input = request.getInputStream();
		this.bio = new BaseIOInput(this.input);
		this.init();
	}

	public FileUpLoad(HttpServletRequest request, String encoding)
			throws Exception {
		this.encoding = encoding;
		queryString = Tools.getQueryString(request);
		this.input = request.getInputStream();
		this.bio = new BaseIOInput(this.input);
		this.init();
	}

	/**
	 * 限制上传的容量,根据http请求包头部的信息进行判断
	 * 
	 * @param request
	 * @param limitSize
	 *            上传的容量
	 * @throws Exception
	 */
	public FileUpLoad(HttpServletRequest request, long limitSize)
			throws Exception {
		queryString = Tools.getQueryString(request);

		this.input = request.getInputStream();

		// 判断容量
		long contentLength = 0;
		if (limitSize > 0) {
			contentLength = request.getContentLength();
			if (contentLength > limitSize) {
				throw new Exception("上载的内容超过指定的大小:" + convetSize(limitSize));
			}
			if (contentLength < 0) {
				this.input = readLimited(this.input, limitSize);
			}
		}

		this.bio = new BaseIOInput(this.input);
		this.init();
	}

	/**
	 * Copies the whole stream into memory and fails as soon as the running total passes the limit.
	 * The source stream is closed in both cases.
	 */
	private static InputStream readLimited(InputStream in, long limitSize)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long total = 0;
		int len;
		while ((len = in.read(buf)) != -1) {
			total += len;
			if (total > limitSize) {
				in.close();
				throw new Exception("上载的内容超过指定的大小:" + convetSize(limitSize));
			}
			out.write(buf, 0, len);
		}
		in.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * 限制上载文件的类型，如"jpg|gif"；文件在构造时已解析，已上载的文件有其它类型时抛出异常
	 */
	public void setLimitType(String limitType) throws Exception {
		this.limitType = limitType;
		// Files are already parsed at this point, so the check runs over them. A null or empty
		// type list skips the loop. Wrapping both sides in pipes makes the match exact and
		// case-insensitive: "jpg|gif" becomes "|jpg|gif|", which contains "|jpg|" but not "|jp|".
		for (int i = 0; limitType != null && !limitType.equals("") && i < upFiles.length(); i++) {
			String ext = upFiles.getUpFile(i).getFileExtName();
			if (("|" + limitType.toLowerCase() + "|").indexOf("|" + ext.toLowerCase() + "|") == -1) {
				throw new Exception("不允许上载" + ext + "类型的文件");
			}
		}
	}

	public void setLimitSigleFileSize(long limitSigleSize) {
		this.limitSingleSize = limitSigleSize;
	}

	public UpRequest getRequest() {
		return request;
	}

	public UpFiles getFiles() {
		return upFiles;
	}

	/**
	 * Counts only parts with a non-empty file name, the ones passed to upFiles.add.
	 */
	public int fileCount() {
		return fileCount;
	}

	private void testSaveContent(HttpServletRequest request) throws Exception {
		String fileName = "d:\\temp\\up.txt";

		InputStream requestInput = request.getInputStream();
		OutputStream out = new FileOutputStream(fileName, false);
		byte[] buf = new byte[30000];
		int len = 0;

		try {
			while ((len = requestInput.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the body part by part. A header line containing filename=" is a file part. Any other
	 * line with name=" is a plain field. All other lines are skipped. A null first line means an
	 * empty body: the stream is closed and only the query string is set.
	 */
	private void init() throws Exception {

		String strAttributes = "";
		int pos = 0;

		// upFiles初始化
		request = new UpRequest();
		request.setCharacterEncoding(encoding);
		upFiles = new UpFiles();

		String name = "";

		byte[] line = null;
		byte[] tempBoundary = bio.readLine(); // 首个分隔符
		// 没有读到分隔符时不做解析
		if (tempBoundary == null) {
			this.input.close();
			request.setQuerystring(this.queryString);
			return;
		}
		boundary = new byte[tempBoundary.length];
		lenBoundary = boundary.length;
		// Copies the first line so the boundary stays fixed while later reads go on.
		for (int x = 0; x < lenBoundary; x++) {
			boundary[x] = tempBoundary[x];
		}

		while (!bio.eof()) {
			line = bio.readLine(); // 内容项名称行

			if (line == null)
				continue;

			strAttributes = new String(line, encoding);

			if ((pos = strAttributes.indexOf("filename=\"")) >= 0) {

				String strFileExt = "";// 文件扩展名
				String strConterntType = "";// 内容类型

				int pos2 = 0;
				String strFileName = ""; // 上传的文件名
				pos2 = strAttributes.indexOf("\"", pos + 10);

				if (pos2 >= 0) {
					strFileName = strAttributes.substring(pos + 10, pos2);
				}

				if (!strFileName.equals("")) {
					pos = strFileName.lastIndexOf(".");
					if (pos >= 0) {
						strFileExt = strFileName.substring(pos + 1);
					}
				}
				// Takes the first name=" in the line. With the usual order, name="f";
				// filename="a.jpg", that is the field name. It is never the filename attribute,
				// because that match starts four characters later.
				pos = strAttributes.indexOf("name=\"");
				if (pos != -1) {
					pos2 = strAttributes.indexOf("\"", pos + 6);
					if (pos2 > pos) {
						name = strAttributes.substring(pos + 6, pos2);
					}
				}

				// The line after the disposition header is read as the Content-Type line, and the
				// blank line after it is skipped before the content.
				byte[] contentType = bio.readLine();
				UpFile upFile;
				if (contentType != null) {

					strAttributes = new String(contentType, encoding);
					// 跳过内容类型之后的空行
					bio.discardToDelimiter(CRLF);
					pos = strAttributes.indexOf("Content-Type: ");
					if (pos >= 0) {
						strConterntType = strAttributes.substring(pos + 14);
					}

					// The content runs up to the boundary. It is read even when the file name is
					// empty, so the stream stays aligned with the next part.
					upFile = new UpFile(bio.readByDelimiter2(this.boundary));

					if (!strFileName.equals("")) {

						upFile.setName(name);
						upFile.setFileName(strFileName);

						if (!strFileExt.equals("")) {
							upFile.setFileExtName(strFileExt);
						}
						if (!strConterntType.equals("")) {
							upFile.setFileCntentType(strConterntType);
						}

						// A limitSingleSize of 0 or less disables this per-file check.
						if ((this.limitSingleSize > 0)
								&& (upFile.getBytes().length > this.limitSingleSize)) {
							throw new Exception("文件["
									+ upFile.getFullFileName()
									+ "]超过限定的字节数:" + this.limitSingleSize);
						}
						upFiles.add(upFile);
						fileCount++;

					}else {
						upFile.setName(name);
					}
				} else {
					upFile = new UpFile();
					upFile.setName(name);
				}
				// Every file part, named or not, is passed to addByNull. Parts without content get
				// an empty UpFile that has only a name.
				upFiles.addByNull(upFile);
				bio.discardToDelimiter(CRLF);
			} else if ((pos = strAttributes.indexOf("name=\"")) >= 0) {
				// 普通的内容项
				bio.discardToDelimiter(CRLF);
				// Assumes the header line ends with the closing quote. From form-data; name="age"
				// it gets age.
				name = strAttributes.substring(pos + 6,
						strAttributes.length() - 1);

				// 设置内容
				request.setRequestItem(name, bio.readByDelimiter2(boundary));
				
				// 跳过回车换行
				bio.discardToDelimiter(CRLF);
			}
		}

		this.input.close();
		request.setQuerystring(this.queryString);
	}

	/**
	 * Errors from closing are ignored. After this call, getRequest and getFiles return null.
	 */
	public void close() {
		try {
			this.input.close();
			
			this.boundary=null;
			this.request=null;
			this.upFiles=null;
		} catch (Exception e) {
		}
	}

	/**
	 * Uses integer division, so 1536 gives "1千字节" and 3145728 gives "3兆". Values below 1024 are
	 * shown in bytes.
	 */
	private static String convetSize(long size) {

		long newSize = 0;
		if (size < 1024) {
			return formatNumber(size) + "字节";
		} else if (size < Math.pow(2, 20)) {
			newSize = size / 1024;
			return formatNumber(newSize) + "千字节";
		} else {
			newSize = size / (int) Math.pow(2, 20);
			return formatNumber(newSize) + "兆";
		}
	}

	/**
	 * Walks the digits from the right, adds a comma before every third one, then reverses the
	 * result. For 1234567 the buffer builds "765,432,1", which becomes "1,234,567". Numbers of
	 * three digits or fewer come back unchanged.
	 */
	private static String formatNumber(long value) {
		StringBuffer bufValue = new StringBuffer();
		String strValue = value + "";
		int m = strValue.length();
		if (strValue.length() > 3) {
			for (int i = m, n = 0; i > 0; i--, n++) {
				if (n > 0 && n % 3 == 0)
					bufValue.append(",");

				bufValue.append(strValue.substring(i - 1, i));
			}
			strValue = bufValue.reverse().toString();
		}
		return strValue;
	}

	/**
	 * Parses the body saved by testSaveContent, starting at startCursor. It saves each counted
	 * file into the same directory and prints selected field values. When a field has fewer than 7
	 * values, a separator line is printed after them.
	 */
	public static void testUpload(int startCursor) throws Exception {

		File file = new File("d:\\temp\\up.txt");
		FileInputStream fileIn = new FileInputStream(file);

		FileUpLoad upload = new FileUpLoad(fileIn, startCursor);
		// init has already read and closed this stream, so closing it here only releases the
		// handle.
		fileIn.close();

		UpFiles fs = upload.getFiles();

		for (int i = 0; i < upload.fileCount; i++) {
			fs.getUpFile(i).save("d:\\temp\\");

			System.out.println(fs.getUpFile(i).getFileName() + "，字节数："
					+ fs.getUpFile(i).getBytes().length);

		}

		// testNonFile
		UpRequest req = upload.getRequest();
		String[] names = req.getParameterValues("c_253_540_unf_Name");
		String[] sexes = req.getParameterValues("c_253_540_unf_sex");
		String[] sexCodes = req.getParameterValues("c_253_540_unf_sex_code");
		String[] ages = req.getParameterValues("c_253_540_unf_age");
		String[] seqFields = req.getParameterValues("c_253_540_SeqField");

		int i = 0;
		if (names != null) {
			for (i = 0; i < names.length; i++) {
				System.out.println("t1_" + i + ":" + names[i]);

			}
			if (i < 7)
				System.out.println("***************");
		}

		if (sexes != null) {
			for (i = 0; i < sexes.length; i++) {
				System.out.println("t2_" + i + ":" + sexes[i]);

			}
			if (i < 7)
				System.out.println("***************");
		}

		if (sexCodes != null) {
			for (i = 0; i < sexCodes.length; i++) {
				System.out.println("t3_" + i + ":" + sexCodes[i]);

			}
			if (i < 7)
				System.out.println("***************");
		}

		if (ages != null) {
			for (i = 0; i < ages.length; i++) {
				System.out.println("t4_" + i + ":" + ages[i]);

			}
			if (i < 7)
				System.out.println("***************");
		}

		if (seqFields != null) {
			for (i = 0; i < seqFields.length; i++) {
				System.out.println("t5_" + i + ":" + seqFields[i]);

			}
			if (i < 7)
				System.out.println("***************");
		}

		if (upload.getRequest().getParameter("c_253_540_unf_Pid") != null) {
			System.out.println("c_253_540_unf_Pid:"
					+ upload.getRequest().getParameter("c_253_540_unf_Pid"));
		}

	}

	public static void main(String[] args) throws Exception {

		FileUpLoad.testUpload(107);
	}

}
