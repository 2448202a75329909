/*
 * Fills a comment row from one comment: nick name, star rating, text and creation day. The day is
 * formatted as yyyy-MM-dd.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.utils.DateUtils;

/**
 * One comment on a doctor or a hospital: who, stars, text and day.
 */
public class CommentCell extends ListViewCell<YGComment> {

    /**
     * Both arguments are ignored; a row looks the same for a doctor or a hospital.
     */
    public CommentCell(Context context, boolean isHospital) {
    }

    @Override
    public void setup(Entity item, View view, int position) {
        YGComment comment = (YGComment) item;
        ((TextView) view.findViewById(R.id.tv_nick_name)).setText(comment.nickName);
        ((RatingBar) view.findViewById(R.id.rating_bar)).setRating(comment.star);
        ((TextView) view.findViewById(R.id.tv_comment_content)).setText(comment.content);
        ((TextView) view.findViewById(R.id.tv_comment_date)).setText(
                comment.createdAt == null ? "" : DateUtils.dateFormat(comment.createdAt, "yyyy-MM-dd"));
    }
}
