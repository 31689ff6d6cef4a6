/*
 * Sends user account data to a server as JSON and turns the server's plain-text reply into a
 * callback. doRegister, doUpdate and doLogin each serialize a UserInfo with userParse, post it
 * through doPost to the base url plus an action path, and map the trimmed reply to one
 * CallBackMethods call. One OkHttpClient per instance is shared by all posts, and setUrl changes
 * the base for later calls. main registers a sample user and prints which callback fired.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TransferManager {

    private String url = "http://203.0.113.10/matchpro-0.4.0-TEST";

    private OkHttpClient client = new OkHttpClient();


    public static void main(String[] args){
        TransferManager manager = new TransferManager();
        UserInfo usr = new UserInfo();
        usr.setEmail("tester@mail.example");
        usr.setGen(UserInfo.MAIL);
        usr.setPassWord( "PASSWORD_PLACEHOLDER");
        usr.setBirth( "2000-1-1");
        usr.setUserName( "test_user");
        usr.setIntroduction( "测试用户");

        // Each callback prints one label, so the console shows which reply came back.
        CallBackMethods method = new CallBackMethods() {
            @Override
            public void onSuccess() {
                System.out.println("成功");
            }

            @Override
            public void onError() {
                System.out.println("错误");
            }

            @Override
            public void onFailed() {
                System.out.println("失败");
            }

            @Override
            public void onBadLink() {
                System.out.println("网络");
            }
        };

        manager.doRegister(usr, method);

    }

    public TransferManager(){
        super();
    }

    /**
     * "SUCCESS", "ERROR" or "FAILED" selects the matching callback. Any other text, or null when
     * the request or body read failed, goes to onBadLink, so exactly one callback runs.
     */
    public void doRegister(UserInfo usr, CallBackMethods method){
        String response = doPost(userParse(usr), "register");

        if(response != null)
        switch (response){
            case "SUCCESS":
                method.onSuccess();
            break;
            case "ERROR":
                method.onError();
            break;
            case "FAILED":
                method.onFailed();
            break;
            default:
                method.onBadLink();
        }
        else
        {
            method.onBadLink();
        }
    }

    /**
     * Same reply mapping as doRegister, posted to the "update" path.
     */
    public void doUpdate(UserInfo usr, CallBackMethods method){
        String response = doPost(userParse(usr), "update");

        if(response != null)
            switch (response){
                case "SUCCESS":
                    method.onSuccess();
                    break;
                case "ERROR":
                    method.onError();
                    break;
                case "FAILED":
                    method.onFailed();
                    break;
                default:
                    method.onBadLink();
            }
        else
        {
            method.onBadLink();
        }
    }

    /**
     * Known replies call their callback and return at once. An unmatched reply has no default
     * case, so it falls out of the switch to onBadLink below, as does null.
     */
    public void doLogin(UserInfo usr, CallBackMethods method){
        String response = doPost(userParse(usr), "login");

        if(response != null)
            switch (response){
                case "SUCCESS":
                    method.onSuccess();
                    return;
                case "ERROR":
                    method.onError();
                    return;
                case "FAILED":
                    method.onFailed();
                    return;
            }
        method.onBadLink();
    }

    /**
     * Prints the raw body, then returns it trimmed, so a reply of "SUCCESS\n" still matches the
     * callers' cases. Returns null when the call or the body read throws. For method "login" the
     * request goes to the base url plus "/login".
     */
    private String doPost(String json, String method){

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Response response = null;
        String callBackString = null;
        Request request = new Request.Builder().url(getUrl() + "/" + method).post(body).build();

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("TransferManager: Post:  http call exception ");
        }


        try {
            // The body is read whatever the HTTP status, so an error page's text reaches the
            // callers and lands in onBadLink.
            if(response != null) callBackString = response.body().string();
        } catch (IOException e) {
            System.out.println("response not found!");
            e.printStackTrace();
        }
        if(callBackString != null) {

            System.out.println(callBackString);
            return callBackString.trim();
        }
        else return null;
    }

    /**
     * Writes eight fields under the server's keys, for example getPassWord as "password" and
     * getgen as "gen".
     */
    public String userParse(UserInfo usr){
        JSONObject jobj = new JSONObject();
        jobj.put("username",usr.getUserName());
        jobj.put("password",usr.getPassWord());
        jobj.put("gen",usr.getgen());
        jobj.put("email",usr.getEmail());
        jobj.put("intro",usr.getIntroduction());
        jobj.put("fakename",usr.getFakeName());
        jobj.put("phone",usr.getPhone());
        jobj.put("birth",usr.getBirth());

        return jobj.toJSONString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
