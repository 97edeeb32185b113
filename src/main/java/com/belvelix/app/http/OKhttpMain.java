/*
 * Builds and sends every request to the app's single API endpoint. Each method except uploadImage
 * fills a fresh PacaBean with cmd, subcmd and a ValEntity holding that call's fields. It
 * serializes the bean with Gson and posts the JSON as the one form field "input"; uploadImage
 * posts a multipart file instead. Every call hands its request to a new OKhttp, which runs it
 * asynchronously. That object calls onSuccess with the body parsed as clazz, or onFailure on a
 * transport error, a non-2xx status or a body Gson cannot turn into clazz.
 */
package com.belvelix.app.http;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;

public class OKhttpMain {
    private static OKhttpMain manager;
    //服务器地址，由系统属性 server 设置
    public static final String server = System.getProperty("server", "http://203.0.113.10");
    //请求地址
    public static final String url = server + "/result/public/api.php";
    /**
     * Replaced at the start of each request method and read only while that method builds its
     * request; the singleton shares it across callers.
     */
    private PacaBean.ValEntity valEntity;

    /**
     * Creates the instance lazily. The second null check, inside the lock, stops two threads that
     * both saw null from each creating one.
     */
    public static OKhttpMain getInstance() {
        if (manager == null) {
            synchronized (OKhttpMain.class) {
                if (manager == null) {
                    manager = new OKhttpMain();
                }
            }
        }
        return manager;
    }

    /**
     * Sends one stored result record: MyApplication passes its eleven comma-separated fields in
     * this order, plus md5Value, the MD5 of the whole record string.
     */
    public void Calculate(String cmd, String subcmd, String name, String sex, String age, String height, String weight, String glu, String glu1, String fins1, String fins2, String ghb, String ex_time, String md5Value, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setName(name);
        valEntity.setSex(sex);
        valEntity.setAge(age);
        valEntity.setHeight(height);
        valEntity.setWeight(weight);
        valEntity.setGlu(glu);
        valEntity.setGlu1(glu1);
        valEntity.setFins1(fins1);
        valEntity.setFins2(fins2);
        valEntity.setGhb(ghb);
        valEntity.setEx_time(ex_time);
        valEntity.setMd5Vlaue(md5Value);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // By default Gson skips null fields, so only the values set above appear under "val".
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    public void sendMessage(String cmd, String subcmd, String id, String message, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setId(id);
        valEntity.setMessage(message);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    /**
     * The id argument is stored as pid, not id, in the JSON.
     */
    public void getSublist(String cmd, String subcmd, String id, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setPid(id);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    public void getMessage(String cmd, String subcmd, String page, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setPage(page);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    /**
     * Carries both id and messageid, the latter sent as message_id, together with the message
     * text.
     */
    public void replyMessage(String cmd, String subcmd, String id, String messageid, String message, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setId(id);
        valEntity.setMessage_id(messageid);
        valEntity.setMessage(message);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    /**
     * VersionActivity calls this with its installed version name; it reads val.download from the
     * reply and treats an empty value as up to date.
     */
    public void getVersion(String cmd, String subcmd, String version, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setVersion(version);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    public void getUserInfo(String cmd, String subcmd, String username, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setUsername(username);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    /**
     * Sends each profile field given. Gson leaves null arguments out of the JSON, while "" is sent
     * as an empty string.
     */
    public void editUserInfo(String cmd, String subcmd, String username, String nickname, String phone, String email, String password, String sex, String age, String company, String department, String degree, String academictitle, String graduateschool, String achivement, String save_name, String graduateschool2, String graduateschool3, Context mContext, GetDataListener<?> listener, Class clazz) {
        PacaBean pacaBean = new PacaBean();
        pacaBean.setCmd(cmd);
        pacaBean.setSubcmd(subcmd);
        valEntity = new PacaBean.ValEntity();
        valEntity.setUsername(username);
        valEntity.setNickname(nickname);
        valEntity.setPhone(phone);
        valEntity.setEmail(email);
        valEntity.setPassword(password);
        valEntity.setSex(sex);
        valEntity.setAge(age);
        valEntity.setCompany(company);
        valEntity.setDepartment(department);
        valEntity.setDegree(degree);
        valEntity.setAcademictitle(academictitle);
        valEntity.setGraduateschool(graduateschool);
        valEntity.setAchivement(achivement);
        valEntity.setSave_name(save_name);
        valEntity.setGraduateschool2(graduateschool2);
        valEntity.setGraduateschool3(graduateschool3);
        pacaBean.setVal(valEntity);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("input", new Gson().toJson(pacaBean));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }

    /**
     * The part is named "file", carries the file's own name and is always typed image/png,
     * whatever the file's actual format.
     */
    public void uploadImage(String imagePath, Context mContext, GetDataListener<?> listener, Class clazz) {
        File file = new File(imagePath);
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        new OKhttp().postServer(mContext, request, listener, clazz);
    }
}
