/*
 * Asks a remote config endpoint what to do, then either downloads and unpacks a resource package
 * into the app's files directory or shows a dialog. checkUpdate reads version.txt, decodes it with
 * JwtUtils, and sends the raw file text in header d to the URL in configURL. The reply's r field
 * is decoded, and its code chooses the action: 1 runs installSource, while 3, 7 and 99 show
 * dialogs. installSource downloads source.zip, checks its MD5, moves the old source directory
 * aside, unpacks the zip, rewrites version.txt with the new sourceVersion, and then offers a
 * restart. The network callbacks run off the main thread, so showDialog moves every dialog onto
 * the UI thread.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.myapp.app.MainActivity;
import com.myapp.utils.JwtUtils;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppUpdater {

    /**
     * The activity supplies the files directory, starts intents, restarts the app, and hosts the
     * dialogs.
     */
    private MainActivity activity;
    public AppUpdater(MainActivity activity){
        this.activity = activity;
    }

    public void checkUpdate()
    {
        //读取Files目录下version.txt（使用utf-8编码）
        File versionFile = new File(this.activity.getFilesDir(),"version.txt");
        // length() returns 0 for a missing file as well as an empty one, so in either case no
        // request is sent.
        long fileSize = versionFile.length();
        if(fileSize==0){
            return;
        }
        try{
            String res;
            try (InputStream is = new FileInputStream(versionFile)) {
                // The buffer is sized from available(), which for a local file is its remaining
                // length, and it is filled by a single read call.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                res = new String(buffer,"utf-8");
            }
            //解析version.txt
            JSONObject config = JwtUtils.mainDecode(res);
            //获取app信息
            String apiUrl = config.getString("configURL");
            //发送网络请求
            OkHttpClient client = new OkHttpClient();
            // The raw file text, not the decoded JSON, goes into header d, so the server receives
            // the same encoded form that is stored on disk.
            Headers.Builder headerBuilder = new Headers.Builder();
            headerBuilder.add("d",res);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(apiUrl);
            requestBuilder.headers(headerBuilder.build());
            Request mainReq = requestBuilder.build();
            Call call = client.newCall(mainReq);
            // enqueue runs the request on OkHttp's worker threads, and both callbacks run there
            // rather than on the main thread.
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        // The body must be JSON with a string field r. After r is decoded, the
                        // result must hold code and, for the handled codes, a JSON string in data.
                        // Any missing field or parse error is caught below, and nothing is shown.
                        String body = response.body().string();
                        JSONObject bodyJson = new JSONObject(body);
                        String rString = bodyJson.getString("r");
                        JSONObject json = JwtUtils.mainDecode(rString);
                        String code = json.getString("code");
                        String dataStr = "";
                        JSONObject jObj;
                        // code arrives as a string. A non-numeric value throws, and codes other
                        // than 1, 3, 7 and 99 do nothing.
                        int codeInt = Integer.parseInt(code);
                        if(codeInt == 1){
                            //检测到有新APP更新
                            dataStr = json.getString("data");
                            jObj = new JSONObject(dataStr);
                            // config and versionFile are passed on so that installSource can write
                            // version.txt again with the same configURL, appKey and versions, plus
                            // the new source version.
                            AppUpdater.this.installSource(jObj,config,versionFile);
                        }else if(codeInt == 3){
                            //获取提示信息,申请app更新
                            dataStr = json.getString("data");
                            jObj = new JSONObject(dataStr);
                            String title = jObj.getString("title");
                            String content = jObj.getString("content");
                            String conform = jObj.getString("conform");
                            // Dialog type 1 has only the conform button, and pressing it exits the
                            // process.
                            AppUpdater.this.showDialog(1,title,content,conform,"","");
                        }else if(codeInt == 7){
                            //获取提示信息,申请app更新
                            dataStr = json.getString("data");
                            jObj = new JSONObject(dataStr);
                            int type = Integer.parseInt(jObj.getString("type"));
                            String title = jObj.getString("title");
                            String content = jObj.getString("content");
                            String conform = jObj.getString("conform");
                            String cancel = jObj.getString("cancel");
                            String url = jObj.getString("url");
                            // Example: when type is 1, cancel is cleared, so the dialog has no
                            // negative button and the app exits after opening url. Any other type
                            // keeps cancel and leaves the app running.
                            if(type==1){
                                //强制更新，不显示取消按钮
                                cancel = "";
                            }
                            AppUpdater.this.showDialog(2,title,content,conform,cancel,url);
                        }else if(codeInt == 99){
                            //获取提示信息
                            dataStr = json.getString("data");
                            jObj = new JSONObject(dataStr);
                            String title = jObj.getString("title");
                            String content = jObj.getString("content");
                            String conform = jObj.getString("conform");
                            // Type 3 matches no branch in the confirm handler, so its button only
                            // dismisses the dialog.
                            AppUpdater.this.showDialog(3,title,content,conform,"","");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call urlConnection, IOException e) {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * jobj is the data object of a code-1 reply. source_url is read here; source_md5,
     * source_version, title, content and conform are read later, inside the download callback.
     */
    private void installSource(JSONObject jobj,JSONObject config,File versionFile){
        try{
            String source_url = jobj.getString("source_url");
            //请求下载
            OkHttpClient.Builder  httpBuilder = new OkHttpClient.Builder();
            // The read and write timeouts of 5 seconds apply to each wait on the socket, not to
            // the whole download, so a large file can take longer than 5 seconds in total.
            httpBuilder.connectTimeout(20, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(5,TimeUnit.SECONDS);
            httpBuilder.readTimeout(5,TimeUnit.SECONDS);
            Request.Builder  requestBuilder = new Request.Builder();
            requestBuilder.url(source_url);
            Request request = requestBuilder.build();
            OkHttpClient client = httpBuilder.build();
            Call downCall = client.newCall(request);
            downCall.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //保存文件流
                    InputStream is = null;
                    byte[] buf = new byte[1024*4];
                    int len = 0;
                    FileOutputStream fos = null;
                    // 下载文件保存到files目录
                    try {
                        is = response.body().byteStream();
                        // Any earlier source.zip is overwritten. If the download breaks off, the
                        // code still reaches the MD5 comparison below, which turns away a file
                        // whose hash does not match.
                        File targetFile = new File(AppUpdater.this.activity.getFilesDir(), "source.zip");
                        fos = new FileOutputStream(targetFile);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        // 下载完成
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {

                        }
                    }
                    //开始解压文件
                    String sourceMd5 = "";
                    try{
                        // A missing or empty source_md5 stops the install before any directory is
                        // touched, so no package is unpacked without a hash to compare against.
                        sourceMd5 = jobj.getString("source_md5");
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                    if(sourceMd5.isEmpty()){
                        return;
                    }
                    File sourceFile = new File(AppUpdater.this.activity.getFilesDir(), "source.zip");
                    // fileMd5 returns lowercase hex, so source_md5 must also be lowercase for
                    // equals to succeed. A null result from fileMd5 never equals a non-empty
                    // expected value.
                    String md5 = AppUpdater.fileMd5(sourceFile);
                    if(!sourceMd5.equals(md5)){
                        //修改md5和文件md5不一致，退出
                        return;
                    }
                    //把files目录中旧的source目录移到一边，解压成功后再删除
                    String releaseDir = AppUpdater.this.activity.getFilesDir().getAbsolutePath() + "/source";
                    String oldDir = releaseDir + ".old";
                    // Any leftover source.old is deleted first, because renameTo fails when the
                    // target is a directory that is not empty. If there is no source directory,
                    // the rename simply returns false.
                    AppUpdater.this.deleteRecursive(oldDir);
                    new File(releaseDir).renameTo(new File(oldDir));
                    //解压zip包到files目录
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(sourceFile);
                        Enumeration<?> entries = zipFile.entries();
                        byte[] buffer = new byte[1024];
                        int readLen = 0;
                        // The canonical path gets a trailing separator, so a sibling directory
                        // such as files2 cannot pass the prefix test below.
                        String targetDir = AppUpdater.this.activity.getFilesDir().getCanonicalPath() + File.separator;
                        //循环文件
                        while (entries.hasMoreElements()) {
                            //获取每个zip项目
                            ZipEntry entry = (ZipEntry)entries.nextElement();
                            // An entry name that climbs out of files, such as ../x.txt,
                            // canonicalises to a path without the targetDir prefix and is skipped.
                            File entryFile = new File(AppUpdater.this.activity.getFilesDir().getAbsolutePath(), entry.getName());
                            //跳过指向files目录之外的条目
                            if (!entryFile.getCanonicalPath().startsWith(targetDir)) {
                                continue;
                            }
                            //跳过目录条目（写文件时会创建其父目录）
                            if (entry.isDirectory()) {
                                continue;
                            }
                            InputStream entryIS = new BufferedInputStream(zipFile.getInputStream(entry));
                            //创建子目录
                            if (!entryFile.exists()){
                                //创建目录
                                entryFile.getParentFile().mkdirs();
                                //创建文件
                                entryFile.createNewFile();
                            }
                            //将文件的内容写入。
                            try (OutputStream entryOS = new BufferedOutputStream(new FileOutputStream(entryFile))) {
                                // FileOutputStream truncates any existing file, so each entry
                                // fully replaces a file with the same name.
                                while((readLen = entryIS.read(buffer, 0, 1024)) != -1) {
                                    entryOS.write(buffer, 0, readLen);
                                }
                            }
                            entryIS.close();
                        }
                    } catch (IOException e) {
                        // Any I/O failure deletes the partly unpacked source directory and renames
                        // source.old back, so the previous files come back and version.txt is left
                        // unchanged.
                        e.printStackTrace();
                        //解压失败，恢复旧的source目录
                        AppUpdater.this.deleteRecursive(releaseDir);
                        new File(oldDir).renameTo(new File(releaseDir));
                        return;
                    } finally {
                        try {
                            if (zipFile != null)
                                zipFile.close();
                        } catch (IOException e) {
                        }
                    }
                    // This line is reached only after every entry has been written, so the backup
                    // copy is no longer needed.
                    AppUpdater.this.deleteRecursive(oldDir);
                    //获取需要写入版本号的字段
                    try{
                        // config is the object decoded from the old version.txt. If any of these
                        // keys is missing, version.txt is not rewritten and no restart dialog
                        // appears.
                        String appKey = config.getString("appKey");
                        String nativeVersion = config.getString("nativeVersion");
                        String packVersion = config.getString("packVersion");
                        //写入新文件
                        try{
                            JSONObject newConfig = new JSONObject();
                            newConfig.put("configURL", config.getString("configURL"));
                            newConfig.put("appKey", appKey);
                            newConfig.put("nativeVersion", nativeVersion);
                            newConfig.put("packVersion", packVersion);
                            newConfig.put("sourceVersion", jobj.getString("source_version"));
                            // Only sourceVersion takes a new value, from source_version; the other
                            // four keys are copied from the old config. The text is written
                            // through mainEncode, and checkUpdate reads the file back through
                            // mainDecode.
                            String encodeData = JwtUtils.mainEncode(newConfig);
                            FileOutputStream versionOut = new FileOutputStream(versionFile);
                            versionOut.write(encodeData.getBytes());
                            versionOut.close();
                        }catch(Exception e){
                            e.printStackTrace();
                            return;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        return;
                    }

                    // The zip is deleted only after full success, so the early returns above leave
                    // it in the files directory.
                    sourceFile.delete();
                    //解压完成以后询问重启应用
                    try{
                        String title = jobj.getString("title");
                        String content = jobj.getString("content");
                        String conform = jobj.getString("conform");
                        // Type 11 makes the confirm button restart the app after 1000 ms.
                        AppUpdater.this.showDialog(11,title,content,conform,"","");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call urlConnection, IOException e) {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns false for a path that is missing or is not a directory, so callers can pass source
     * or source.old whether or not it exists. Files are deleted without checking the result. A
     * subdirectory that fails to delete stops the loop, and this directory is then kept.
     */
    private boolean deleteRecursive(String delFilePath)
    {
        if (!delFilePath.endsWith(File.separator)){
            delFilePath = delFilePath + File.separator;
        }
        File dirFile = new File(delFilePath);
        if((!dirFile.exists()) || (!dirFile.isDirectory())){
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null when listing fails. The loop then deletes nothing, and the final
        // delete succeeds only if the directory is already empty.
        for (int i = 0; files != null && i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                if(files[i].exists()){
                    files[i].delete();
                }else{
                    break;
                }
            }
            // 删除子目录
            else {
                flag = deleteRecursive(files[i].getAbsolutePath());
                if (!flag){
                    break;
                }
            }
        }
        //删除当前目录
        if (!flag){
            return false;
        }
        return dirFile.delete();
    }

    /**
     * Feeds the file through an MD5 digest in 1 KB blocks and returns 32 lowercase hex characters.
     * It returns null when the path is not a regular file or when reading fails.
     */
    private static String fileMd5(File targetFile) {
        // 判断文件是否存在
        if (targetFile.isFile()) {
            // 创建一个消息摘要对象
            MessageDigest md5;
            try {
                // 获取一个MD5算法的消息摘要对象 参数是算法的名字
                md5 = MessageDigest.getInstance("MD5");
                // 创建字节输入流对象读取文件（读完或出错时释放）
                try (FileInputStream fis = new FileInputStream(targetFile)) {
                    byte[] buffer = new byte[1024];
                    int length=-1;
                    //循环将此文件通过fis写入到md5对象中 开始计算出文件的指纹
                    while((length=fis.read(buffer,0,1024))!=-1) {
                        md5.update(buffer,0,length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // 调用digest()方法获取16字节(128位)的md5散列值
            return toHex(md5.digest()); //将16字节的数组转成16进制的字符串表示
        } else {
            return null;
        }

    }

    /**
     * Each byte is masked with 0xff to drop sign extension and is padded to two digits. For
     * example, byte -1 gives ff, and byte 10 gives a, which is padded to 0a. Null or empty input
     * returns null, not an empty string.
     */
    protected static String toHex(byte[] input) {
            StringBuilder sb = new StringBuilder("");
        if (input != null && input.length > 0) {
            for (int i = 0; i<input.length; i++) {
                String s = Integer.toHexString(0xff & input[i]);
                if(s.length()<2){
                    sb.append(0);
                }
                sb.append(s);
            }
        } else {
            return null;
        }
        return sb.toString();
    }

    /**
     * 显示对话框
     */
    private void showDialog(final int type,String title,String content,String conform,String cancel,final String url){
        // All callers are OkHttp callbacks, so the dialog is built and shown on the UI thread.
        // type chooses what confirm does: 11 restarts the app, 1 exits, 2 opens url, and any other
        // value only dismisses.
        this.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

        //使用Builder类来构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUpdater.this.activity);
        builder.setTitle(title);   //设置标题
        builder.setMessage(content);//设置提示信息
        builder.setCancelable(false);//设置点击返回键或者点击外部无法让对话框消失
        builder.setPositiveButton(conform, new DialogInterface.OnClickListener() {//设置确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {//点击确定按钮之后的事件
                // Type 11 matches none of the later branches, so the dialog is dismissed after the
                // restart has been scheduled.
                if(type==11){
                    //重新启动APP框
                    AppUpdater.this.activity.restartSelf(1000L);
                }
                if(type==1){
                    // System.exit ends the process, so the dismiss below never runs.
                    System.exit(0);
                }else if(type==2){
                    // An empty url makes the type 2 confirm button only dismiss the dialog, even
                    // for a forced update.
                    if(!TextUtils.isEmpty(url)){
                        Intent download=new Intent();
                        download.setAction(Intent.ACTION_VIEW);
                        download.setData(Uri.parse(url));
                        AppUpdater.this.activity.startActivity(download);
                        // cancel is empty when type 1 cleared it or when the server sent none. In
                        // that case the app exits after handing url to a viewer.
                        if (TextUtils.isEmpty(cancel)){
                            System.exit(0);
                        }
                    }
                }
                dialog.dismiss();//销毁对话框
            }

        });
        // With no cancel text there is no negative button, and because of setCancelable(false) the
        // dialog can close only through the confirm button.
        if(!TextUtils.isEmpty(cancel)){
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();//销毁对话框
                }
            });
        }
        builder.create().show();//让弹出框显示
        }
        });
    }
}
