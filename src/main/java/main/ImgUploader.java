/*
 * Uploads local image files to a server in two HTTP steps. Each public doUpload first posts a JSON
 * record of the user name and file names and closes that response unread. It then builds a
 * multipart form through getRequest and getRequestBody and posts the images to the url constant.
 * An optional ImgAdapter is applied to each file before it is attached, and the file it returns
 * supplies the part's name and MIME type. Every call creates its own OkHttpClient, so no state is
 * shared between uploads.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImgUploader {

    public static final String url = "http://203.0.113.10/matchpro-0.4.0-TEST/image";

    /**
     * Adds one form part named "image" per path, in list order, so the server receives repeated
     * fields with the same name; an empty list yields a form with no parts.
     */
    private static RequestBody getRequestBody(List<String> fileNames, @Nullable ImgAdapter adapter){
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for(int i = 0; i < fileNames.size(); i++) {
            File file = new File(fileNames.get(i));
            // The adapter's returned file replaces the original, so its name, not the given path,
            // goes into the part header and the MIME lookup.
            if(null != adapter) file = adapter.DoAdapte(file);
            String fileType = getMimeType(file.getName());
            builder.addFormDataPart("image",
                    file.getName(),
                    RequestBody.create(MediaType.parse(fileType), file));
        }
        return builder.build();
    }

    /**
     * Single-path form of the list builder above, producing exactly one "image" part.
     */
    private static RequestBody getRequestBody(String fileName, @Nullable ImgAdapter adapter){
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file = new File(fileName);
        if(null != adapter) file = adapter.DoAdapte(file);
        String fileType = getMimeType(file.getName());
        builder.addFormDataPart("image",
                file.getName(),
                RequestBody.create(MediaType.parse(fileType), file));
        return builder.build();
    }

    private static Request getRequest(List<String> fileNames, @Nullable ImgAdapter adapter){
        Request.Builder builder = new Request.Builder();
        builder.url(url).post(getRequestBody(fileNames, adapter));
        return builder.build();
    }

    private static Request getRequest(String fileName, @Nullable ImgAdapter adapter){
        Request.Builder builder = new Request.Builder();
        builder.url(url).post(getRequestBody(fileName, adapter));
        return builder.build();
    }

    /**
     * Returns false if the JSON step throws IOException, otherwise true only when the multipart
     * post gets a 2xx status; the JSON step's status is not checked, and the images are still
     * sent.
     */
    public static boolean doUpload(List<String> fileNames, String userName, @Nullable ImgAdapter adapter)
    {
        OkHttpClient client = new OkHttpClient();
        String URL = "http://203.0.113.10/matchpro-0.4.0-TEST/imagesql";
        // send the user's file names first, then the images themselves
        JSONObject jobj = new JSONObject();
        jobj.put("username",userName);
        // Paths are joined unchanged, so ["a.png", "b.jpg"] becomes "a.png;b.jpg"; these are the
        // paths as passed in, before any adapter runs.
        jobj.put("filenames",String.join(";",fileNames));
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jobj.toJSONString());
        Request request = new Request.Builder().url(URL).post(body).build();

        try {
            // Closing at once releases the connection; the body and status are ignored.
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }


        Request req = getRequest(fileNames, adapter);
        Call call = client.newCall(req);
        try (Response response = call.execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same two-step flow as the list version, with the single path sent as "filenames" and no
     * separator.
     */
    public static boolean doUpload(String fileName, String userName, @Nullable ImgAdapter adapter)
    {
        OkHttpClient client = new OkHttpClient();
        String URL = "http://203.0.113.10/matchpro-0.4.0-TEST/imagesql";
        // send the user's file name first, then the image itself
        JSONObject jobj = new JSONObject();
        jobj.put("username",userName);
        jobj.put("filenames",fileName);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jobj.toJSONString());
        Request request = new Request.Builder().url(URL).post(body).build();

        try {
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }



        Request req = getRequest(fileName, adapter);
        Call call = client.newCall(req);
        try (Response response = call.execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the text after the last dot, or the whole name when there is none, because lastIndexOf
     * gives -1 and the substring then starts at 0. For "photo.JPG" the extension lowercases to
     * "jpg" and the result is "image/jpeg"; any other extension prints a message and returns just
     * "image/".
     */
    private static String getMimeType(String name) {
        String extension = name.substring(name.lastIndexOf(".") + 1);
        String result = "image/";
        switch (extension.toLowerCase()){
            case "jpg":
                result += "jpeg";
                break;
            case "png":
                result += "png";
                break;
            case "jpeg":
                result += "jpeg";
                break;
            default:
                System.out.println("error type");
                break;
        }

        return result;
    }

}
