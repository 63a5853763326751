package com.dordera.aes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {

	/**
	 * Emptied at the start of each beginZipFile run, set by takeZipFile and read afterward by
	 * beginZipFile for zipFile and deleteFile, so the steps of one run share this value; a run
	 * with an empty or null path leaves it empty and writes nothing.
	 */
	private static String cpyDir="";//解压的路径
	public static String preStuff = "en_";//加固后的apk文件 --前缀

	public static void beginZipFile(String path) {
		cpyDir="";
		try {
			takeZipFile(path);
			zipFile(cpyDir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// Runs whether or not an IOException was thrown, which then reaches the caller. The new
			// apk sits beside the folder, so it survives the delete.
			deleteFile(new File(cpyDir));
		}
	}

	/**
	 * 读取apk压缩文件，并将压缩文件中的"classes.dex"复制到另外创建的文件夹
	 * @param apkPath
	 * @throws IOException
	 */
    private static void takeZipFile(String apkPath) throws IOException {
        if (null != apkPath && !"".equals(apkPath)) {
            // The extracted folder is the input path minus its last extension, e.g. "out/app.apk"
            // gives "out/app". A file name without an extension is refused.
            if (apkPath.lastIndexOf(".") <= apkPath.lastIndexOf(File.separator) + 1) {
                throw new IOException("apk文件名没有扩展名：" + apkPath);
            }
            cpyDir=apkPath.substring(0, apkPath.lastIndexOf("."));//创建classes.dex文件的路径
            ZipInputStream zin = new ZipInputStream(new FileInputStream(apkPath));
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {
                String subFileName = entry.getName();
		
                // Only an entry named exactly "classes.dex" at the archive root is copied; every
                // other entry is skipped.
                if(subFileName != null && subFileName.equals("classes.dex")){
                    copyFile(cpyDir, subFileName, zin);
                }
            }
            zin.closeEntry();
            zin.close();
            if (!new File(cpyDir).isDirectory()) {
                throw new IOException("apk文件中没有classes.dex：" + apkPath);
            }
        } else {
            System.out.println("找不到该apk文件！");
        }
    }
    
    /**
     * 复制classes.dex文件
     * @param oriPath
     * @param subFileName
     * @param zin
     * @throws IOException 
     */
    private static void copyFile(String oriPath, String subFileName, ZipInputStream zin) throws IOException {
        if (zin == null) {
            return;
        }
        File dir = new File(oriPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(oriPath + File.separator + subFileName)) {
            byte[] buff = new byte[2048];
            int len = -1;
            // read returns -1 at the end of the current entry, so only this entry's bytes are copied.
            while ((len = zin.read(buff)) != -1) {
                fos.write(buff, 0, len );
            }
        }
    }
    /**
     * 将文件夹中的文件（classes.dex）封装成zip格式的apk文件
     * @param subPath
     * @throws IOException 
     */
    private static void zipFile(String subPath) throws IOException {
        if (null != subPath && !"".equals(subPath)) {
            // A bare folder name has no separator, so it is made absolute first; otherwise the
            // parent lookup below would find no separator.
            if (!subPath.contains(File.separator)) {
                subPath= new File(subPath).getAbsolutePath();
            }
            String zipFilePath = subPath.substring(0, subPath.lastIndexOf(File.separator));//文件夹的上级路径
            String fileName = subPath.substring(subPath.lastIndexOf(File.separator) + 1);//文件夹名
            File inputFile = new File(subPath);
            // For example, "out/app" gives "out/en_app.apk".
            File outputFile = new File(zipFilePath + File.separator + preStuff + fileName + ".apk");//加固后的apk文件名
            InputStream input = null;
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outputFile));//写入文件
            if (inputFile.isDirectory()) {
                File[] files = inputFile.listFiles();
                // Each entry is named by the file's bare name, so the apk has a flat layout.
                for (int i = 0; i < files.length; i++) {
                    input = new FileInputStream(files[i]);//读取文件
                    zipOut.putNextEntry(new ZipEntry(files[i].getName()));
                    int temp = 0;
                    while ((temp = input.read()) != -1) {//读取文件，并写入到新的文件，读到-1表示读完了
                        zipOut.write(temp);
                    }
                    input.close();
                }
            }
            zipOut.close();

            System.out.println("复制classes.dex文件成功！");

        } else {
            System.out.println("路径为空，压缩失败！");
        }
    }
    
    /**
     * 递归删除文件或文件夹
     * @param root
     */
    public static void deleteFile(File root) {
        if (root != null && root.exists()) {
            if (root.isFile()) {
            	
                root.delete();
                
            } else {
                String[] childFilePaths = root.list();
                // Children are deleted first because a directory is only removed once it is empty.
                for (String childFilePath : childFilePaths) {
                    File childFile = new File(root.getAbsolutePath() + File.separator + childFilePath);
                    deleteFile(childFile);
                }
                root.delete();
                
            }
        }
    }
    
    public static void unzipFileByName(String zipPath, String fileName, String descDir) throws Exception  
    {  
        try {
            File parent = new File(descDir);   
            if (!parent.exists() && (!parent.mkdirs()))   
            {
                throw new Exception("创建解压目录 \"" + parent.getAbsolutePath() + "\" 失败");   
            }      
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));   
            ZipEntry ze = zis.getNextEntry();   
            while (ze != null)   
            {   
                String name = ze.getName();
                
                // The whole entry name, including any folders, must match. A later entry with the
                // same name overwrites the earlier file.
                if (name.equals(fileName)) {   
                    File child = new File(parent, name);   
                    child.getParentFile().mkdirs();
                    FileOutputStream output = new FileOutputStream(child);   
                    byte[] buffer = new byte[10240];   
                    int bytesRead = 0;   
                    while ((bytesRead = zis.read(buffer)) > 0)   
                        output.write(buffer, 0, bytesRead);   
                    output.flush();   
                    output.close();   
                } 
                ze = zis.getNextEntry();   
            }      
            zis.close();   
        } catch (IOException e){
            throw e;
            }
    }  

}
