/*
 * Binds a list of shared coupons into RecyclerView rows and reports row taps as an Rx stream.
 * onCreateViewHolder inflates the row layout, and the view holder caches its child views.
 * onBindViewHolder finds the coupon's merchant in WarplyManagerHelper's merchant list, loads its
 * logo with Glide, formats the coupon date, and picks a sender or receiver label and phone number
 * from the coupon's JSON transaction metadata. Each bound row's click pushes its coupon into one
 * shared PublishSubject, which getPositionClicks exposes.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.SharingCoupon;
import ly.warp.sdk.io.models.SharingList;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;

public class SharedCouponAdapter extends RecyclerView.Adapter<SharedCouponAdapter.SharedCouponViewHolder> {

    private SharingList mCoupons;
    private Context mContext;
    private final PublishSubject<SharingCoupon> onClickSubject = PublishSubject.create();

    public SharedCouponAdapter(Context context, SharingList coupons) {

        mContext = context;
        mCoupons = coupons;
    }

    /**
     * Whole days from d1 to d2; TimeUnit.convert truncates toward zero, so 36 hours gives 1 and a
     * d2 before d1 gives a negative count.
     */
    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }


    @Override
    public int getItemCount() {

        // A null list shows no rows instead of throwing.
        if (mCoupons == null)
            return 0;

        return mCoupons.size();
    }

    /**
     * Reads straight from the list without a range check, so position must be below
     * getItemCount().
     */
    public SharingCoupon getItem(int position){

        return mCoupons.get(position);
    }

    /**
     * Copies the new contents into the list given to the constructor rather than swapping the
     * reference, so that list must be non-null and the caller's original list object changes too;
     * notifyDataSetChanged then rebinds every row.
     */
    public void updateData(SharingList coupons) {

        mCoupons.clear();
        mCoupons.addAll(coupons);

        notifyDataSetChanged();

    }


    @NonNull
    @Override
    public SharedCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout params from the XML apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_coupon_layout, parent, false);

        return new SharedCouponViewHolder(view);
    }


    /**
     * Looks up the row's child views once per holder so binding does not search the view tree each
     * time.
     */
    public class SharedCouponViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCouponTitle;
        private TextView tvCouponDate;
        private TextView tvCouponLabel;
        private TextView tvCouponPhone;
        private TextView tvCouponValue;
        private ImageView ivCouponLogo;

        public SharedCouponViewHolder(View itemView) {

            super(itemView);

            tvCouponTitle = itemView.findViewById(R.id.tv_shared_coupons_title);
            tvCouponValue = itemView.findViewById(R.id.tv_shared_coupons_value);
            tvCouponDate = itemView.findViewById(R.id.tv_shared_coupons_date);
            tvCouponLabel = itemView.findViewById(R.id.tv_shared_coupons_label);
            tvCouponPhone = itemView.findViewById(R.id.tv_shared_coupons_phone);
            ivCouponLogo = itemView.findViewById(R.id.iv_shared_logo);

        }

    }


    @Override
    public void onBindViewHolder(@NonNull final SharedCouponViewHolder holder, int position) {

        final SharingCoupon coupon = mCoupons.get(position);
        // Fallback used when no merchant's uuid matches the coupon, so the title and logo steps
        // below always have an object to read.
        Merchant merchant = new Merchant();

        if (coupon != null) {

            // Linear scan; the first merchant whose uuid equals the coupon's merchant uuid wins,
            // and each merchant's uuid must be non-null.
            if (WarplyManagerHelper.getMerchantList() != null && WarplyManagerHelper.getMerchantList().size() > 0)
                for (Merchant item : WarplyManagerHelper.getMerchantList()) {
                    if (item.getUuid().equals(coupon.getMerchantUuid())) {
                        merchant = item;
                        break;
                    }
                }

            holder.tvCouponTitle.setText(merchant.getAdminName());

            if (!TextUtils.isEmpty(merchant.getImgPreview())) {

                Glide.with(mContext)
                        .load(merchant.getImgPreview())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCouponLogo);
            } else {
                // Rows are recycled, so without this clear a row with no preview image would keep
                // the previous coupon's logo or receive a pending load.
                Glide.with(mContext).clear(holder.ivCouponLogo);
            }


            // May be null; the phone lookups below check for that.
            JSONObject object = WarpJSONParser.getJSONFromString(coupon.getTransactionMetadata());


            // The pattern uses "hh", the 12-hour field, so the input is read as "yyyy-MM-dd
            // hh:mm". If parsing fails, date keeps the current time and the row shows today's
            // date.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date date = new Date();
            try {
                date = formatter.parse(coupon.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Output is zero-padded day and month, then the four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            holder.tvCouponDate.setText(sdf.format(date != null ? date : ""));


            // getSharingType() must be non-null. Any value other than "sent" or "received" leaves
            // the label as it was last bound; the phone shows only this coupon's number, if any.
            holder.tvCouponPhone.setText(null);
            if (coupon.getSharingType().equals("sent")) {
                holder.tvCouponLabel.setText(R.string.cos_shared_coupon_receiver);

                if (object != null && object.has("receiver_msisdn"))
                    holder.tvCouponPhone.setText(object.optString("receiver_msisdn"));

            } else if (coupon.getSharingType().equals("received")) {
                holder.tvCouponLabel.setText(R.string.cos_shared_coupon_sender);

                if (object != null && object.has("sender_msisdn"))
                    holder.tvCouponPhone.setText(object.optString("sender_msisdn"));
            }


            // The discount is followed directly by the euro string resource with no separator,
            // e.g. a discount of 5 shows "5" then that string.
            holder.tvCouponValue.setText(String.format("%s%s", coupon.getDiscount(), mContext.getResources().getString(R.string.euro)));


            // Each bind replaces the listener, so the lambda always emits the coupon currently
            // bound to this holder.
            holder.itemView.setOnClickListener(view -> onClickSubject.onNext(coupon));

        }

    }


    /**
     * cache() builds a new Observable on each call; it subscribes to the subject at its first
     * subscriber and replays every click from then on to later subscribers, while clicks before
     * that first subscription are lost because PublishSubject keeps none.
     */
    public Observable<SharingCoupon> getPositionClicks() {
        return onClickSubject.cache();
    }

}
