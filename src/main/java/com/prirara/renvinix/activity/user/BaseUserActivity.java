/*
 * Shows the signed-in user's profile and lets each field be edited. initData fills the labels from
 * the User stored under "userInfo" in preferences. Nickname, phone, country and city open
 * EditUserChildActivity with an edit type in the Bundle. Sex is chosen in a dialog and posted
 * directly from this screen. The avatar comes from the album or the camera through
 * startActivityForResult, and onActivityResult resolves the picked file and uploads it. Every
 * successful request writes the returned user back to preferences and then sends UPDATE_USER, and
 * dataChangeHander answers that broadcast by re-running initData.
 */
package com.prirara.renvinix.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.dialog.ChangeHeadDialog;
import com.prirara.renvinix.dialog.UserSexDialog;
import com.prirara.renvinix.enummodel.ChoicePhoto;
import com.prirara.renvinix.utils.BitmapUtil;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.prirara.renvinix.widget.RoundedImageView;
import com.renvinix.znlib.common.MyToast;
import com.zhy.http.okhttp.OkHttpUtils;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class BaseUserActivity extends BaseMagicActivity {
    //文件类型
    private static final String IMAGE_FILE_NAME = ".jpg";
    /* 请求码*/
    private static final int RESULT_ABLUM = 1;
    /**
     * Together with RESULT_ABLUM these are request codes passed to startActivityForResult and
     * matched in onActivityResult. They are not result codes; the result is checked separately
     * against RESULT_OK.
     */
    private static final int RESULT_TAKE = 2;
    /**
     * Set when the camera is launched and read again in onActivityResult to rebuild the same
     * output path, so both places must build identical paths.
     */
    private String fileName;
    /**
     * The image that editUserAvtar uploads, assigned by whichever onActivityResult branch handled
     * the result.
     */
    private File editAvtarFile;

    /**
     * The Bundle key under which EditUserChildActivity reads which field to edit.
     */
    public static final String EDIT_USER_TYPE = "edit_user_type";
    //编辑参数类型
    public static final String EDIT_USER_TYPE_AVTAR = "header";
    /**
     * Each of these values does two jobs: EditUserChildActivity switches on it, and it also sends
     * the same string as the POST parameter name. Changing one therefore changes the field name
     * the server receives.
     */
    public static final String EDIT_USER_NICKNAME = "nickname";
    public static final String EDIT_USER_TYPE_SEX = "sex";
    public static final String EDIT_USER_PHONE = "phone";
    public static final String EDIT_USER_COUNTRY = "country";
    public static final String EDIT_USER_CITY = "city";

    //widget
    private LinearLayout editNickName, editSex, editPhone, editCountry, editCity;
    private TextView nickNameTv, sexTv, phoneTv, countryTv, cityTv;
    /**
     * initView binds both of these to R.id.user_avtar, so the same view shows the picture and
     * opens the avatar dialog.
     */
    private RoundedImageView headIv, editAvtar;
    /**
     * Loaded in initData, and its uid identifies the user in every edit request; the sex and
     * avatar requests dereference it, so a stored user must exist.
     */
    private User mUser;
    private UserSexDialog sexDialog; //选择性别
    private ChangeHeadDialog changeHeadDialog;//修改头像

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
    }

    @Override
    public void initView() {
        // Assumes a subclass has already called setContentView, as EditUserActivity does before
        // calling super.
        headIv = (RoundedImageView) findViewById(R.id.user_avtar);
        nickNameTv = (TextView) findViewById(R.id.user_nickname_tv);
        sexTv = (TextView) findViewById(R.id.user_sex_tv);
        phoneTv = (TextView) findViewById(R.id.user_phone_tv);
        countryTv = (TextView) findViewById(R.id.user_country_tv);
        cityTv = (TextView) findViewById(R.id.user_city_tv);
        editAvtar = (RoundedImageView) findViewById(R.id.user_avtar);
        editNickName = (LinearLayout) findViewById(R.id.nickname_layout);
        editSex = (LinearLayout) findViewById(R.id.sex_layout);
        editPhone = (LinearLayout) findViewById(R.id.phone_layout);
        editCountry = (LinearLayout) findViewById(R.id.country_layout);
        editCity = (LinearLayout) findViewById(R.id.city_layout);
    }

    @Override
    public void initData() {
        //user info
        mUser = (User) PreferenceUtils.getSerializable("userInfo");
        // With no stored user, none of the labels are touched and they keep whatever the layout
        // holds.
        if (mUser != null) {
            if (TextUtils.isEmpty(mUser.getNickname())) {
                nickNameTv.setText(R.string.comm_data_null);
            } else {
                nickNameTv.setText(mUser.getNickname());
            }
            if (TextUtils.isEmpty(mUser.getSex())) {
                // An empty sex shows the boy string as a default, whereas an empty nickname or
                // phone shows the generic no-data string.
                sexTv.setText(R.string.dialog_user_sex_boy);
            } else {
                sexTv.setText(mUser.getSex());
            }
            if (TextUtils.isEmpty(mUser.getPhone())) {
                phoneTv.setText(R.string.comm_data_null);
            } else {
                phoneTv.setText(mUser.getPhone());
            }
            // The country and city defaults match the text that EditUserChildActivity prefills
            // when these fields are empty.
            if (TextUtils.isEmpty(mUser.getCountry())) {
                countryTv.setText(R.string.activity_user_info_country_defalut);
            } else {
                countryTv.setText(mUser.getCountry());
            }
            if (TextUtils.isEmpty(mUser.getCity())) {
                cityTv.setText(R.string.activity_user_info_city_defalut);
            } else {
                cityTv.setText(mUser.getCity());
            }

        }
    }

    @Override
    public void initEvent() {
        //edit avatar
        editAvtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap; it is kept in the field so that
                // onActivityResult can dismiss it.
                changeHeadDialog = new ChangeHeadDialog(BaseUserActivity.this, headClickListener);
                changeHeadDialog.showDialog();
            }
        });
        //edit nickname
        editNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //edit nick name
                Bundle bundle = new Bundle();
                // The child screen reports back through the UPDATE_USER broadcast rather than an
                // activity result.
                bundle.putString(EDIT_USER_TYPE, EDIT_USER_NICKNAME);
                forward(EditUserChildActivity.class, bundle);
            }
        });
        //edit sex
        editSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field so that checkSeOnClick can dismiss the dialog after a choice.
                sexDialog = new UserSexDialog(BaseUserActivity.this, checkSeOnClick);
                sexDialog.showDialog();
            }
        });
        //edit phone
        editPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(EDIT_USER_TYPE, EDIT_USER_PHONE);
                forward(EditUserChildActivity.class, bundle);
            }
        });

        //edit country
        editCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(EDIT_USER_TYPE, EDIT_USER_COUNTRY);
                forward(EditUserChildActivity.class, bundle);
            }
        });
        //edit city
        editCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(EDIT_USER_TYPE, EDIT_USER_CITY);
                forward(EditUserChildActivity.class, bundle);
            }
        });
    }

    /**
     * 广播监听
     *
     * @param type
     * @param bundle
     */
    @Override
    public void dataChangeHander(int type, Bundle bundle) {
        super.dataChangeHander(type, bundle);
        switch (type) {
            // Reloads from preferences, which every edit request writes before it broadcasts.
            case BroadType.UPDATE_USER:
                //刷新界面
                initData();
                break;
        }

    }

    private ChangeHeadDialog.ChangeHeadClickListener headClickListener = new ChangeHeadDialog.ChangeHeadClickListener() {
        @Override
        public void onClickListener(ChoicePhoto choicePhoto) {
            // Only PHOTO_ALBUM goes to the picker; any other choice is treated as the camera.
            if (choicePhoto == ChoicePhoto.PHOTO_ALBUM) {
                Intent intentFromAblum = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentFromAblum, RESULT_ABLUM);
            } else {
                // The photo is written to external storage, so the camera is launched only when
                // that storage is mounted; otherwise a toast is shown and nothing starts.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The timestamp is accurate to the second, so two captures within the same
                    // second reuse one file name.
                    fileName = dateFormat.format(new Date());
                    File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/magic");
                    if (!filePath.exists()) {
                        filePath.mkdir();
                    }
                    // EXTRA_OUTPUT makes the camera write the image to this file. onActivityResult
                    // does not read the returned intent for this case; it rebuilds the path from
                    // fileName.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath, fileName + IMAGE_FILE_NAME)));
                    startActivityForResult(intent, RESULT_TAKE);
                } else {
                    MyToast.showShort("sdcard不可用");
                }
            }
        }
    };
    private UserSexDialog.CheckSeOnClick checkSeOnClick = new UserSexDialog.CheckSeOnClick() {
        @Override
        public void checkSexOnClick(String sex) {
            //隐藏
            if (sexDialog != null) {
                sexDialog.dismissWindow();
            }
            //保存
            sexTv.setText(sex);
            editUserSex(sex);
        }
    };

    /**
     * 编辑用户头像
     */
    private void editUserAvtar() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + mUser.getUid());
        // Multipart POST that sends the uid parameter plus the image under the part name "header",
        // always with this fixed upload name whatever the real file is called.
        OkHttpUtils.post().addFile("header", "messenger_01.png", editAvtarFile)
                .url(RequestURL.EDIT_USER_URL).params(params)
                .build()
                .execute(new MagicCallback(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // The response must hold a "user" object; without it a JSONException
                            // is thrown and the error toast is shown.
                            JSONObject object = response.getJSONObject("user");
                            User user = new Gson().fromJson(object.toString(), User.class);
                            if (user != null) {
                                // Preferences are written before the broadcast so that receivers
                                // reloading from preferences see the new user.
                                PreferenceUtils.setSerializable("userInfo", user);
                                sendDataChangeBroadcast(BroadType.UPDATE_USER, null);
                                MyToast.showShort(getString(R.string.activity_user_info_avatar_success));
                                //update ui
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!TextUtils.isEmpty(user.getHeader())) {
                                            Glide.with(BaseUserActivity.this).load(user.getHeader()).centerCrop().into(headIv); //必须要在主线程中
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            MyToast.showShort(getString(R.string.activity_user_info_avatar_error));
                        }
                    }

                    @Override
                    public void onFail() {
                        super.onFail();
                        MyToast.showShort(getString(R.string.activity_user_info_avatar_error));
                    }
                });
    }


    /**
     * 编辑用户性别
     */
    private void editUserSex(String sex) {

        OkHttpUtils.post()
                .url(RequestURL.EDIT_USER_URL)
                .addParams("uid", "" + mUser.getUid())
                .addParams("sex", sex)
                .build()
                .execute(new MagicCallback(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject object = response.getJSONObject("user");
                            User user = new Gson().fromJson(object.toString(), User.class);
                            if (user != null) {
                                PreferenceUtils.setSerializable("userInfo", user);
                                sendDataChangeBroadcast(BroadType.UPDATE_USER, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            initData();
                        }
                    }
                });
    }

    /**
     * 用于从相册、相片中获取图片
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dismissed for every result, including a cancelled one.
        if (changeHeadDialog != null) {
            changeHeadDialog.dismissWindow();
        }
        // A cancelled pick or capture returns here, so nothing is uploaded.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case RESULT_TAKE: {
                // Rebuilds the path from the same directory and name used when the camera was
                // launched.
                editAvtarFile = new File(Environment.getExternalStorageDirectory() + "/magic/" + fileName + IMAGE_FILE_NAME);
                String filePath = editAvtarFile.getAbsolutePath();
                try {
                    // A 100x100 decode is tried first for the preview; a null result sends the
                    // code to the fallback below.
                    Bitmap orgin = BitmapUtil.resizeBitmapFromFile(filePath, 100, 100);
                    if (orgin != null) {
                        headIv.setImageBitmap(orgin);
                    } else {
                        // 得到头像缓存位置
                        Uri photoUri = Uri.fromFile(new File(filePath));
                        // Fallback: resolves the file through getFileFromMediaUri, loads the full
                        // bitmap, and rotates it by the degree that getBitmapDegree returns for
                        // that file.
                        editAvtarFile = BitmapUtil.getFileFromMediaUri(this, photoUri);
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                        orgin = BitmapUtil.rotateBitmapByDegree(bitmap, BitmapUtil.getBitmapDegree(editAvtarFile.getAbsolutePath())); //角度
                        headIv.setImageBitmap(orgin);
                    }
                } catch (Exception e) {
                    // Any decoding failure returns before the upload.
                    e.printStackTrace();
                    return;
                }
                break;
            }
            case RESULT_ABLUM: { //通过内容解析器
                if (data == null) return;
                Uri uri = data.getData();
                // Asks the content resolver for the DATA column of the picked URI to get a file
                // path.
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                if (cursor == null) return;
                boolean hasRow = cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                // An empty cursor or a missing column leaves content null, which returns without
                // uploading; the cursor is closed first in every case.
                String content = hasRow && column_index >= 0 ? cursor.getString(column_index) : null;
                cursor.close();
                if (content == null) return;
                editAvtarFile = new File(content);
                break;
            }
        }

        // Both branches break to this line after setting editAvtarFile; every early return above
        // skips the upload.
        editUserAvtar(); //上传文件
    }
}
