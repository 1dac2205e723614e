/*
 * Shows a list of RecordRowBean rows in a vertical RecyclerView inside a frame layout, each row as
 * a weekday label plus start and end times. Every constructor runs initView, which builds the
 * adapter over this view's own timeList. addTimeList then refills that same list object in place
 * and notifies the adapter. The weekday text comes from a string array resource indexed by each
 * row's index.
 */
package com.camera.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allbcam.R;
import com.camera.bean.RecordRowBean;
import com.camera.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TimeSetView_copy extends FrameLayout {
    private RecyclerView time_set_list_view;
    /**
     * The adapter keeps a reference to this exact list instance, so it must be changed in place
     * and never reassigned, or the adapter would keep showing the old list.
     */
    private List<RecordRowBean> timeList = new ArrayList<>();
    private TimeSetAdapter timeSetAdapter;
    private Context context;

    public TimeSetView_copy(@NonNull Context context) {
        super(context);
        initView(context);
    }



    public TimeSetView_copy(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TimeSetView_copy(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Copies the caller's rows into the shared list, so later changes to the argument do not reach
     * the adapter; the constructors guarantee timeSetAdapter exists before this runs.
     */
    public void addTimeList(List<RecordRowBean> timeList){
        this.timeList.clear();
        this.timeList.addAll(timeList);
        timeSetAdapter.notifyDataSetChanged();
    }


    private void initView(Context context) {
        this.context = context;
         // With a null root the inflated root's layout_ attributes are dropped, and addView gives
         // it the frame's default layout params instead.
         View layout = LayoutInflater.from(context).inflate(R.layout.time_set_view ,null);
         addView(layout);
        time_set_list_view = layout.findViewById(R.id.time_set_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        time_set_list_view.setLayoutManager(layoutManager);
        // Setting orientation after attaching still takes effect on the next layout; VERTICAL is
        // also LinearLayoutManager's default.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        timeSetAdapter = new TimeSetAdapter(context,timeList) ;
        time_set_list_view.setAdapter(timeSetAdapter);

    }


    class TimeSetViewHolder extends RecyclerView.ViewHolder {
        View time_set_layout;
        TextView week_cn_tv;
        TextView start_time;
        TextView end_time;
        public TimeSetViewHolder(View itemView) {
            super(itemView);
            time_set_layout = itemView.findViewById(R.id.time_set_layout);
            week_cn_tv = itemView.findViewById(R.id.week_cn_tv);
            start_time = itemView.findViewById(R.id.start_time);
            end_time = itemView.findViewById(R.id.end_time);
        }
    }

    class TimeSetAdapter extends RecyclerView.Adapter<TimeSetViewHolder>{
        private LayoutInflater inflater;
        private List<RecordRowBean> timeList;
        private Context context;

        public TimeSetAdapter(Context context,List<RecordRowBean> timeList) {
            this.timeList = timeList;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public List<RecordRowBean> getTimeList() {
            return timeList;
        }



        @Override
        public TimeSetViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false lets the item's layout params resolve against
            // the RecyclerView while leaving attachment to the RecyclerView itself.
            View convertView = inflater.inflate(R.layout.time_set_item_item, parent,false);
            return new TimeSetViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(TimeSetViewHolder holder, int position) {
            RecordRowBean recordRowBean = timeList.get(position);
            // getIndex() is used directly as an array index, so it must lie within week_zh_lable's
            // length or the bind throws ArrayIndexOutOfBoundsException.
            holder.week_cn_tv.setText(getWeekZhStr(recordRowBean.getIndex()));
            // Hour and minute are each passed through CommonUtils.formatNum and joined with " : ";
            // the end time below is built the same way.
            holder.start_time.setText(CommonUtils.formatNum(recordRowBean.getTimeItemBean().getStarthour())+" : "+
                    CommonUtils.formatNum(recordRowBean.getTimeItemBean().getStartmin()));
            holder.end_time.setText(CommonUtils.formatNum(recordRowBean.getTimeItemBean().getEndhour())+" : "+
                    CommonUtils.formatNum(recordRowBean.getTimeItemBean().getEndmin()));
        }

        @Override
        public int getItemCount() {
            return timeList.size();
        }
    }

    /**
     * Loads the whole string array from resources on every call, which means once per bound row.
     */
    private String getWeekZhStr(int index){
        return context.getResources().getStringArray(R.array.week_zh_lable)[index];
    }

}
