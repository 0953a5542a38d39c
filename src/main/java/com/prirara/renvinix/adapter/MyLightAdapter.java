/*
 * Shows the user's saved lights as swipeable list rows, each with name, connection count, signal
 * icon, connection-state button, product image and type text. Rows are copied from the shared
 * DataManager light list into the adapter's own list on construction, reload() and notifyData().
 * notifyData() also takes a product-name table; when it is non-empty it decides the image and type
 * text, and otherwise built-in real-name rules do. generateView() inflates a bare row,
 * fillValues() binds one light to it on each call, and its buttons call listener interfaces set by
 * the host. Swiping a row reveals a delete action, and open rows are closed through the base
 * class's item manager before deleting or reloading.
 */
package com.prirara.renvinix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.prirara.renvinix.R;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.EventBusEndurance;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.OtaNameList;
import com.prirara.renvinix.listener.ConntctLightClickListener;
import com.prirara.renvinix.listener.DeleteClickListener;
import com.prirara.renvinix.listener.MyLightClickListener;
import com.prirara.renvinix.listener.MyLightNameClickListener;
import com.prirara.renvinix.utils.RssiImage;
import com.prirara.renvinix.widget.RoundedImageView;
import com.renvinix.znlib.common.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：我的灯光适配器
 */
public class MyLightAdapter extends BaseSwipeAdapter implements View.OnClickListener {

    /**
     * Filled with addAll, so later changes to the DataManager list show up only after reload() or
     * notifyData().
     */
    private List<Light> list = new ArrayList<>();
    /**
     * Set by notifyData(); null or empty makes fillValues() use the built-in real-name rules
     * instead.
     */
    private List<OtaNameList.RowsDTO> nameLis = new ArrayList<>();
    private Context mContext;

    /**
     * Keeps the given table by reference (null allowed), then refreshes the lights; clearing first
     * keeps them from being listed twice.
     */
    public void notifyData(List<OtaNameList.RowsDTO> nameList) {
        list.clear();
        this.nameLis = nameList;
        list.addAll(DataManager.getInstance().getData().getLights());
        this.notifyDataSetChanged();
    }

    public MyLightAdapter(Context context) {
        this.mContext = context;
        list.addAll(DataManager.getInstance().getData().getLights());
        this.notifyDataSetChanged();
    }

    private DeleteClickListener deleteClickListener;

    private MyLightClickListener lightListener;

    public void setLightListener(MyLightClickListener lightListener) {
        this.lightListener = lightListener;
    }

    private ConntctLightClickListener connectLightListener;

    public void setConnectLightListener(ConntctLightClickListener connectLightListener) {
        this.connectLightListener = connectLightListener;
    }

    private MyLightNameClickListener myLightNameClickListener;

    public void setLightNameClick(MyLightNameClickListener myLightNameClickListener) {
        this.myLightNameClickListener = myLightNameClickListener;
    }

    public void setDeleteLightClick(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public View generateView(final int i, ViewGroup viewGroup) {
        // Inflated with a null parent and no data; the light is bound later in fillValues().
        View v = View.inflate(mContext, R.layout.item_my_light, null);
        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
        // Tapping the surface of an open row closes it.
        swipeLayout.setClickToClose(true);
        //屏蔽掉这个item点击
        swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {
        final Light item = getItem(position);
        String mac = item.getMac();
        TextView swipeClose = (TextView) convertView.findViewById(R.id.swipe_close);
        TextView nameTv = (TextView) convertView.findViewById(R.id.my_light_name);
        TextView brandTv = (TextView) convertView.findViewById(R.id.my_light_brand);

        TextView linkTv = (TextView) convertView.findViewById(R.id.my_light_link_count);
        // The light's connection count fills the format string's placeholder.
        linkTv.setText(String.format(mContext.getResources().getString(R.string.fragment_my_light_conntect_count), item.getConnCount()));

        // Appends the last 8 characters of the MAC, so the MAC must be at least 8 long; e.g.
        // AA:BB:CC:DD:EE:FF gives the name followed by " DD:EE:FF".
        nameTv.setText(item.getName() + " " + mac.substring(mac.length() - 8, mac.length()));
        //信号图片的显示
        int rss = RssiImage.getRssiMap(item.getRssi());
        // getTxtMap() is built twice, once per key; both calls read the same rssi and connection
        // state, so text and color agree.
        String txtStr = mContext.getString(getTxtMap(item).get("txtStr"));
        int txtColor = ContextCompat.getColor(mContext, getTxtMap(item).get("txtColor"));
        Button connMoudle = (Button) convertView.findViewById(R.id.my_light_setting_connection_state);
        connMoudle.setText(txtStr);
        connMoudle.setTextColor(txtColor);
        ImageView rssiIv = (ImageView) convertView.findViewById(R.id.my_light_connect_state_iv);
        rssiIv.setImageResource(rss);

        RoundedImageView lightIV = (RoundedImageView) convertView.findViewById(R.id.my_light_iv);
        //连接的时候高亮显示
        if (item.isConnected()) {
            // The border marks the connected light; setting 0 otherwise matters because row views
            // are reused.
            lightIV.setBorderWidth(2f);
        } else {
            lightIV.setBorderWidth(0f);
        }

        // Entries are tried in list order, and the first whose key occurs in the real name wins.
        // If none matches, the image and brand text stay empty.
        if (nameLis != null && nameLis.size() > 0) {
            // Cancels any image load still bound to this reused view and blanks it, so a row
            // matching no entry does not keep another light's picture.
            Glide.with(mContext).clear(lightIV);
            lightIV.setImageDrawable(null);
            brandTv.setText("");
            for (int j = 0; j < nameLis.size(); j++) {
                String lightName = "";
                // The key is characters 2 and 3 of a name longer than 4, else the whole name; e.g.
                // "ABCDEF" gives "CD", while "ABCD" is used as it is.
                if (nameLis.get(j).getName().length() > 4) {
                    lightName = nameLis.get(j).getName().substring(2, 4);
                } else {
                    lightName = nameLis.get(j).getName();
                }
                if (item.getRealName().contains(lightName)) {
                    // Picks the type name by device language. "zh" uses the default field, "en"
                    // the English one, and any other language the third field. A null result
                    // leaves the brand text empty.
                    String language = Locale.getDefault().getLanguage();
                    String lightType = "";
                    if (language.contains("zh")) {
                        lightType = nameLis.get(j).getTypeName();
                    } else if (language.contains("en")) {
                        lightType = nameLis.get(j).getTypeNameEn();
                    } else {
                        lightType = nameLis.get(j).getTypeNameOther();
                    }
                    if (lightType != null) {
                        brandTv.setText(lightType);
                    }

                    // The image loads asynchronously; the break below stops at the first matching
                    // entry.
                    Glide.with(mContext)
                            .load(nameLis.get(j).getImage())
                            .into(lightIV);
                    break;
                }
            }
        } else {
            // The first matching suffix picks image and type text, and a name with none of these
            // suffixes gets the same pair as "-B"; e.g. "X-F" gets icon_f.
            if (item.getRealName().contains("-B")) {
                lightIV.setImageResource(R.drawable.icon_b);
                brandTv.setText(mContext.getString(R.string.Magicshine_b));
            } else if (item.getRealName().contains("-F")) {
                lightIV.setImageResource(R.drawable.icon_f);
                brandTv.setText(mContext.getString(R.string.Magicshine_f));
            } else if (item.getRealName().contains("-H")) {
                lightIV.setImageResource(R.drawable.icon_h);
                brandTv.setText(mContext.getString(R.string.Magicshine_h));
            } else if (item.getRealName().contains("-C")) {
                lightIV.setImageResource(R.drawable.icon_c);
                brandTv.setText(mContext.getString(R.string.Magicshine_c));
            } else if (item.getRealName().contains("-T")) {
                lightIV.setImageResource(R.drawable.icon_t);
                brandTv.setText(mContext.getString(R.string.Magicshine_t));
            } else if (item.getRealName().contains("-E")) {
                lightIV.setImageResource(R.drawable.icon_e);
                brandTv.setText(mContext.getString(R.string.Magicshine_e));
            } else {
                //其他版本的灯
                lightIV.setImageResource(R.drawable.icon_b);
                brandTv.setText(mContext.getString(R.string.Magicshine_b));
            }
            //个性化处理部分
            if (item.getRealName().contains("M")) {
                // Runs after the suffix chain and overrides it: a real name such as "M2-B" first
                // gets icon_b, then ends with icon_h because it contains "M".
                lightIV.setImageResource(R.drawable.icon_h);
                brandTv.setText(mContext.getString(R.string.Magicshine_h));
            }
        }

        // Every bind of a light whose real name is exactly "M2" or "T2" posts an EventBusEndurance
        // on the default bus, 1 when connected and 0 otherwise, so the event repeats each time the
        // row is redrawn.
        if ("M2".equals(item.getRealName()) || "T2".equals(item.getRealName())) {
            if (item.isConnected()) {
                EventBus.getDefault().post(new EventBusEndurance(1));
            } else {
                EventBus.getDefault().post(new EventBusEndurance(0));
            }
        }

        // Each listener captures this row's light and checks its interface at click time, so
        // setters called after binding still take effect.
        nameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myLightNameClickListener != null) {
                    myLightNameClickListener.setLightNameClick(item);
                }
            }
        });
        Button setBtn = (Button) convertView.findViewById(R.id.my_light_setting);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lightListener != null) {
                    lightListener.setLightClick(item);
                }
            }
        });
        connMoudle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectLightListener != null) {
                    // Passed on only for a connected light or one whose rssi is not -1; otherwise
                    // a toast shows. While no connect listener is set, a tap does nothing.
                    if (item.isConnected() || item.getRssi() != -1) {
                        connectLightListener.connectLight(item);
                    } else {
                        MyToast.showShort(R.string.fragment_my_light_not_connected);
                    }
                }
            }
        });
        swipeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes every open row before handing the light to the delete listener.
                mItemManger.closeAllItems();
                if (deleteClickListener != null) {
                    deleteClickListener.setDeleteLightClick(item);
                }
            }
        });

        //可以在指定的时候不用侧滑
        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        // getSwipeLayoutResourceId() ignores the position, so this finds the same layout
        // generateView() configured.
        swipeLayout.setSwipeEnabled(true);
    }

    /**
     * 描述:返回灯不同状态下的文本提示
     */
    private Map<String, Integer> getTxtMap(Light li) {
        // Four cases: rssi -1 and disconnected gives the offline text in grey; rssi -1 but
        // connected, or any other rssi while connected, keeps the default connected text in white;
        // any other rssi while disconnected gives the disconnect text in white. The values are
        // resource ids that the caller resolves.
        Map<String, Integer> map = new HashMap<>();
        int txtStr = R.string.fragment_my_light_connectioned;
        int txtColor = R.color.color_ffffff;
        int rssi = li.getRssi();
        if (rssi == -1) {
            txtColor = R.color.color_6d6d6d;
            txtStr = R.string.fragment_my_light_off_ine;
            if (li.isConnected()) {
                txtStr = R.string.fragment_my_light_connectioned;
                txtColor = R.color.color_ffffff;
            }
        } else {
            if (!li.isConnected()) {
                txtColor = R.color.color_ffffff;
                txtStr = R.string.fragment_my_light_disconnect;
            }
        }
        map.put("txtStr", txtStr);
        map.put("txtColor", txtColor);

        return map;
    }

    /**
     * Closing open rows first keeps a row from staying swiped open over a different light once the
     * list is replaced.
     */
    public void reload() {
        //刷新数据
        this.mItemManger.closeAllItems();
        list.clear();
        list.addAll(DataManager.getInstance().getData().getLights());

        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Light getItem(int i) {
        // Throws for a position outside 0 to getCount() - 1.
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so the same light can get a new id after a reload.
        return i;
    }

    /**
     * 返回侧滑布局的id
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses this one id, which generateView() and fillValues() both look up.
        return R.id.swipeId;
    }

    @Override
    public void onClick(View view) {
    }

}
