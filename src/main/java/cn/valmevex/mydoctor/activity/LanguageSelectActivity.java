/*
 * Lets the user pick an app language from the R.array.language entries, marked by their index. The
 * adapter reads the stored index from the "yg_config" preferences and puts the check mark on that
 * row. A tap on another row moves the mark and updates languageID. Save stores languageID, calls
 * switchLanguage, runs the application's exit and starts HomeActivity.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.utils.PrefUtils;

public class LanguageSelectActivity extends BaseActivity implements
        OnClickListener {

    private ListView listView;
    private LanguageItemAdapter adapter;
    private String[] languages;
    /**
     * Starts from the stored preference and changes only when a different row is tapped. Saving
     * without a tap stores the current entry again.
     */
    private int languageID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        initView();
        initData();
    }

    private void initData() {
        // The adapter constructor also seeds languageID from preferences, so a save without a tap
        // has a valid index.
        languages = getResources().getStringArray(R.array.language);
        adapter = new LanguageItemAdapter(languages);
        listView.setAdapter(adapter);
    }

    private void initTitleBar() {
        navigationBar.setTitle("语言环境");
        navigationBar.showBackButton();
        navigationBar.setRightLabel("保存");
        navigationBar.setRightLabelClick(this);
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.lis);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_btn_right_label:
                // The index is stored, not the text; picking the second entry stores 1.
                PrefUtils.saveIntPreferences(mContext, "yg_config", "key_language", languageID);
                switchLanguage(languageID);

                // This screen is taken off the application's list before exit runs; the finish
                // call below closes it after HomeActivity is started.
                ValmevexApplication.valmevexApplication.removeActivity(this);
                ValmevexApplication.valmevexApplication.exit();
                Intent intent = new Intent(LanguageSelectActivity.this, HomeActivity.class);
                intent.addCategory(Intent.CATEGORY_HOME);
                // CLEAR_TOP drops any activities above an existing HomeActivity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.layout_list_no_head;
    }

    /**
     * Views of one recycled row, kept in the row's tag so getView looks them up only once.
     */
    private class LanguageHolder {

        private TextView name;
        private ImageView confirm;
        private LinearLayout language;
    }

    private class LanguageItemAdapter extends BaseAdapter {

        private String languageList[];
        /**
         * Index of the checked row, kept equal to the activity's languageID.
         */
        private int language;

        public LanguageItemAdapter(String languageList[]) {
            this.languageList = languageList;
            // With no stored preference, index 0 is used, so the first entry is checked.
            language = PrefUtils.getIntPreference(mContext, "yg_config", "key_language", 0);
            languageID = language;
        }

        @Override
        public int getCount() {
            return languageList.length;
        }

        @Override
        public Object getItem(int position) {
            return languageList != null ? languageList[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            LanguageHolder holder;
            String tmpLanguage;
            tmpLanguage = languageList[position];
            if (convertView == null) {
                holder = new LanguageHolder();
                convertView = View.inflate(mContext,
                        R.layout.item_subuser_list, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.confirm = (ImageView) convertView
                        .findViewById(R.id.confirm);
                holder.language = (LinearLayout) convertView.findViewById(R.id.language);
                convertView.setTag(holder);
            } else {
                holder = (LanguageHolder) convertView.getTag();
            }
            holder.name.setText(tmpLanguage);

            // Recycled rows need the image cleared explicitly, or a mark from an earlier position
            // would remain.
            if (position == language) {
                holder.confirm.setImageResource(R.drawable.confirm);
            } else {
                holder.confirm.setImageResource(0);
            }

            // Set on each bind, so the listener always holds the row's current position.
            holder.language.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on the checked row changes nothing; any other row takes the mark and
                    // every row is redrawn.
                    if (position == language) {
                        return;
                    } else {
                        language = position;
                        languageID = position;
                        notifyDataSetChanged();
                    }

                }
            });
            return convertView;
        }

    }
}
