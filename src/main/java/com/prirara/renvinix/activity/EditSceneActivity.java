/*
 * Lets the user add a new scene to the current light or rename or delete an existing one, with the
 * mode chosen by the "scene_edit_type" extra. initData reads the extras, loads the scene by id,
 * fills the name field and shows its gears. initTitleBar reads editSceneType, so initData must
 * have run before it. The Done key, the back button and the back key all go through
 * storeSceneName, which hides the keyboard and hands off to judgeSceneName. judgeSceneName rejects
 * a name already used on the light, otherwise adds or renames the scene, and broadcasts the
 * change.
 */
package com.prirara.renvinix.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.adapter.SceneGearAdapter;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.utils.AppUtils;
import com.renvinix.znlib.common.MyToast;
import com.renvinix.znlib.widget.TitleView;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.List;

/**
 * Describe: 场景编辑
 */
public class EditSceneActivity extends BaseMagicActivity {

    private TitleView mTitleview;
    private LinearLayout sceneGearLayout;
    private EditText sceneNameEt;
    private ListView gearListView;

    /**
     * Holds "scene_edit_add" or "scene_edit_edit"; any value other than "scene_edit_add" takes the
     * edit branches in judgeSceneName and initData.
     */
    private String editSceneType;
    /**
     * The name the scene had when loaded, refreshed after each save made from the keyboard; a back
     * press saves only when the typed name differs from it.
     */
    private String editSceneName;
    private SceneGearAdapter adapter;
    /**
     * Stays null in add mode, because initData loads it only when a positive scene_id is passed.
     */
    private Scene editScene;
    // 编辑后场景名称
    private String newScenename;


    @Override
    public void initTitleBar() {

        setLeftButtonDefaultClick();

        // The delete button exists only in edit mode.
        if (editSceneType.equals("scene_edit_edit")) {
            mTitleview.setRightButtonColor(getString(R.string.comm_delete), getResources().getColor(R.color.color_ea5504), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refuses to delete the scene that is currently active on the light, comparing
                    // by id; that case only shows a toast.
                    if (DataManager.getInstance().getData().currLight().currScene().getId() != editScene.getId()) {
                        Light light = DataManager.getInstance().getData().currLight();
                        List<Scene> scenes = light.getScenes();
                        for (int i = 0; i < scenes.size(); i++) {
                            if (editScene.getId() == editScene.getId()) {
                                light.removeScene(editScene);
                                break;
                            }
                        }
                        // Tells other screens a scene was removed before this screen closes with a
                        // delay.
                        sendDataChangeBroadcast(BroadType.DELETE_SCENE, null);
                        finishDelay();
                    } else {
                        MyToast.showShort(R.string.activity_scene_currScene_scene);
                    }
                }
            });
        }

        // Replaces the default back handler so a changed name is saved first; the screen finishes
        // even when the save is rejected as empty or duplicate.
        setLeftButtonClick("", R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeSceneName(true);
                finish();
            }
        });
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_secene_edit);
        mTitleview = (TitleView) findViewById(R.id.title);
        sceneNameEt = (EditText) findViewById(R.id.scene_name_et);
        sceneGearLayout = (LinearLayout) findViewById(R.id.scene_gear_layout);
        gearListView = (ListView) findViewById(R.id.scene_gear_listview);
        sceneNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Saves without leaving the screen; returning true consumes the editor action.
                storeSceneName(false);
                return true;
            }
        });

    }

    /**
     * Trims the text, and an empty result only shows a toast. With isBackHint true an unchanged
     * name is not resubmitted, so leaving a scene called "Read" untouched does not match its own
     * name and report a duplicate.
     */
    private void storeSceneName(final boolean isBackHint) {
        newScenename = sceneNameEt.getText().toString().trim();
        if (!TextUtils.isEmpty(newScenename)) {
            // peekDecorView returns null when the window has no decor view yet, so the keyboard is
            // only hidden when there is one.
            View v = getWindow().peekDecorView();
            if (null != v) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            if (isBackHint) {
                if (!android.text.TextUtils.equals(newScenename, editSceneName)) {
                    judgeSceneName(isBackHint);
                }
            } else {
                judgeSceneName(isBackHint);
            }
        } else {
            MyToast.showShort(R.string.activity_scene_edite_scene_name_null);
        }
    }

    /**
     * Does an exact, case-sensitive match against every scene name on the current light, including
     * the scene being edited, so submitting the scene's own name counts as a duplicate.
     */
    private void judgeSceneName(final boolean isBackHint) {
        boolean isSameScene = false;
        Light light = DataManager.getInstance().getData().currLight();
        for (Scene scene : DataManager.getInstance().getData().currLight().getScenes()) {
            if (android.text.TextUtils.equals(newScenename, scene.getName())) {
                isSameScene = true;
                break;
            }
        }
        // In add mode the new scene's id is the current time in milliseconds, and the screen
        // closes right after a successful add.
        if (editSceneType.equals("scene_edit_add")) {
            if (!isSameScene) {
                Scene addScene = new Scene();
                addScene.setId(System.currentTimeMillis());
                addScene.setName(newScenename);
                light.addOrUpdateScene(addScene);
                finish();
                MyToast.showShort(R.string.activity_sence_name_add_success);
                if (!isBackHint) {
                    // Keeps the baseline in step with a keyboard save, so a later back press
                    // compares against the saved name.
                    editSceneName = newScenename;
                }
            } else {
                MyToast.showShort(R.string.activity_sence_name_same);
            }
        } else {
            if (!isSameScene) {
                editScene.setName(newScenename);
                light.addOrUpdateScene(editScene);
                MyToast.showShort(R.string.activity_sence_name_midify_success);
                if (!isBackHint) {
                    editSceneName = newScenename;
                }
            } else {
                MyToast.showShort(R.string.activity_sence_name_same);
            }
        }

        // Sent after every check, including a rejected duplicate.
        sendDataChangeBroadcast(BroadType.SCENE_TYEP, null);
    }

    @Override
    public void initData() {
        // The watcher is attached before the loaded name is set below, so that text also passes
        // the length limit.
        sceneNameEt.addTextChangedListener(nameTextWatcher);
        Bundle arguments = getIntent().getExtras();
        editSceneType = arguments.getString("scene_edit_type");
        // getLong yields 0 when the extra is missing, so only a positive id loads a scene.
        long sceneId = arguments.getLong("scene_id");
        if (sceneId > 0) {
            editScene = DataManager.getInstance().getData().currLight().findScene(sceneId);
            editSceneName = editScene.getName();
            sceneNameEt.setText(editSceneName);
            // Puts the cursor after the last character.
            sceneNameEt.setSelection(editScene.getName().length());
        }

        adapter = new SceneGearAdapter(this);
        gearListView.setAdapter(adapter);
        // Add mode never shows gears; edit mode shows the gear list only when the scene has at
        // least one gear.
        if (editSceneType.equals("scene_edit_add")) {
            sceneGearLayout.setVisibility(View.GONE);
            mTitleview.setTitle(R.string.fragment_add_sence);
        } else {
            mTitleview.setTitle(R.string.activity_edit_sence);
            if (editScene.getGears() != null && editScene.getGears().size() > 0) {
                sceneGearLayout.setVisibility(View.VISIBLE);
                adapter.setGearList(editScene.getGears());
                adapter.setScene(editScene);
            } else {
                sceneGearLayout.setVisibility(View.GONE);
            }
        }
    }

    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The limit is 8 characters when AppUtils.isChineseChar accepts the text and 16
            // otherwise. For example, 10 such characters show the toast and are cut to 8. Setting
            // the cut text re-enters this watcher with length 8, which takes the else branch and
            // enables the field again.
            if (AppUtils.isChineseChar(s.toString())) {
                if (s.length() > 8) {
                    MyToast.showShort(getString(R.string.activity_user_info_name_en_lenght_error));
                    sceneNameEt.setEnabled(false);
                    if (s.length() > 8)
                        sceneNameEt.setText(s.subSequence(0, 8));
                } else {
                    sceneNameEt.setEnabled(true);
                }
            } else {
                if (s.length() > 16) {
                    MyToast.showShort(getString(R.string.activity_user_info_name_us_lenght_error));
                    sceneNameEt.setEnabled(false);
                    if (s.length() > 16)
                        sceneNameEt.setText(s.subSequence(0, 16));
                } else {
                    sceneNameEt.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void initEvent() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key saves and finishes, then still passes the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            storeSceneName(true);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
