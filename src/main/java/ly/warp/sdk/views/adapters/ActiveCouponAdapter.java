/*
 * Shows a list of coupons in a RecyclerView, in either an active or a past style that is fixed
 * when the adapter is built. onCreateViewHolder picks the row layout from mIsPast.
 * onBindViewHolder fills each row from the coupon and from the matching merchant found in
 * WarplyManagerHelper's merchant list, and greys the background for past coupons. Row taps go into
 * a PublishSubject that callers reach through getPositionClicks.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.utils.WarplyManagerHelper;

public class ActiveCouponAdapter extends RecyclerView.Adapter<ActiveCouponAdapter.ActiveCouponViewHolder> {

    /**
     * The adapter keeps the caller's own list, so updateData changes that same CouponList object.
     */
    private CouponList mCoupons;
    private Context mContext;
    private final PublishSubject<Coupon> onClickSubject = PublishSubject.create();
    /**
     * Set once per adapter; it decides both the inflated layout and the binding branches, so every
     * row in one adapter has the same style.
     */
    private boolean mIsPast = false;

    public class ActiveCouponViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCouponLogo;
        private ImageView ivCouponBackground;
        private TextView tvCouponTitle;
        private TextView tvCouponValue;
        private TextView tvCouponDate;
        private TextView tvCouponDescription;

        public ActiveCouponViewHolder(View itemView) {
            super(itemView);
            // Used only when mIsPast is set, which is the same flag that selects
            // past_coupon_layout.
            ivCouponBackground = itemView.findViewById(R.id.iv_past_coupon_background);
            ivCouponLogo = itemView.findViewById(R.id.iv_active_coupon);
            tvCouponTitle = itemView.findViewById(R.id.tv_active_coupons_title);
            tvCouponValue = itemView.findViewById(R.id.tv_active_coupons_value);
            tvCouponDate = itemView.findViewById(R.id.tv_active_coupons_date);
            tvCouponDescription = itemView.findViewById(R.id.tv_active_coupons_description);
        }
    }

    // data is passed into the constructor
    public ActiveCouponAdapter(Context context, CouponList data) {
        this.mContext = context;
        this.mCoupons = data;
        mIsPast = false;
    }

    public ActiveCouponAdapter(Context context, CouponList data, boolean isPast) {
        this.mContext = context;
        this.mCoupons = data;
        mIsPast = isPast;
    }

    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, but getItem and onBindViewHolder do not make this
        // check.
        return mCoupons == null ? 0 : mCoupons.size();
    }

    public Coupon getItem(int position) {
        return mCoupons.get(position);
    }

    public void updateData(CouponList data) {
        // Empties the held list and refills it in place, so mCoupons must be non-null here; the
        // whole list is then rebound.
        mCoupons.clear();
        mCoupons.addAll(data);
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public ActiveCouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (mIsPast) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.past_coupon_layout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.active_coupon_layout, parent, false);
        }
        return new ActiveCouponViewHolder(view);
    }

    // binds the data to each row
    @Override
    public void onBindViewHolder(ActiveCouponViewHolder holder, int position) {
        Coupon coupon = mCoupons.get(position);
        // Starts as a blank Merchant, which stays in use for the logo and title when the list is
        // empty or no merchant's uuid matches the coupon's merchant uuid.
        Merchant merchant = new Merchant();

        if (mIsPast) {
            holder.ivCouponBackground.setColorFilter(ContextCompat.getColor(mContext, R.color.grey_light3), PorterDuff.Mode.MULTIPLY);
        }

        // A null entry skips binding, so a recycled row keeps the content and click listener it
        // last had.
        if (coupon != null) {
            if(WarplyManagerHelper.getMerchantList() != null && WarplyManagerHelper.getMerchantList().size() > 0) {
                for (Merchant m : WarplyManagerHelper.getMerchantList()) {
                    if (m.getUuid().equals(coupon.getMerchantUuid())) {
                        merchant = m;
                        break;
                    }
                }
            }

            // A missing preview image falls back to the bundled grey logo; remote images keep
            // their source data in Glide's disk cache.
            if (!TextUtils.isEmpty(merchant.getImgPreview()))
                Glide.with(mContext)
                        .load(merchant.getImgPreview())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCouponLogo);
            else
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivCouponLogo);

            holder.tvCouponTitle.setText(merchant.getAdminName());

            // Past rows leave the description untouched.
            if (!mIsPast) {
                // The two-argument fromHtml exists only from API 24, so older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // FROM_HTML_MODE_COMPACT: html breaks will be converted into line breaks
                    holder.tvCouponDescription.setText(Html.fromHtml(coupon.getInnerText(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.tvCouponDescription.setText(Html.fromHtml(coupon.getInnerText()));
                }
            }

            // Parses the expiration using "hh", a 12-hour clock. If parsing throws ParseException,
            // date keeps the current time from new Date(), so the row shows today's date.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date date = new Date();
            try {
                date = formatter.parse(coupon.getExpiration());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only the day part is shown, as day/month/year, inside the expired or valid-until
            // string resource chosen by mIsPast.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            if (mIsPast) {
                holder.tvCouponDate.setText(String.format(mContext.getString(R.string.cos_coupon_expired_date), sdf.format(date!=null ? date : "") ));
            } else {
                holder.tvCouponDate.setText(String.format(mContext.getString(R.string.cos_coupon_date), sdf.format(date!=null ? date : "") ));
            }
            // The discount is joined directly to the euro string resource.
            holder.tvCouponValue.setText(coupon.getDiscount() + mContext.getResources().getString(R.string.euro));

            // Set on every bind so that a recycled row sends the coupon it now shows, not an
            // earlier one.
            holder.itemView.setOnClickListener(view -> {
                onClickSubject.onNext(coupon);
            });
        }
    }

    public Observable<Coupon> getPositionClicks(){
        // Each call wraps the subject in a new cache(). That wrapper subscribes when it gets its
        // first subscriber and replays the clicks seen since then to later subscribers; clicks
        // made before that first subscription are not delivered.
        return onClickSubject.cache();
    }

}
