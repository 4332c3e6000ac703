/*
 * Builds an order card from rows inside this LinearLayout and rebuilds every row on each update().
 * Callers give an Activity through setActivity and an order with its state and isCars flag.
 * setOrder and setTypeInfo store their inputs and call update(). update() does nothing until the
 * activity is set; otherwise it clears all children and appends the rows chosen by typeInfo. Most
 * rows appear only for an OEC order (isOECOrder) or when a ServerSettings visibility check for the
 * current state and isCars passes. One reused AddressOrderItem holds the nav, call and chat
 * buttons, and its three listeners read the same order, state and isCars fields.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.MeetingLogo.MeetingLogoAct;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleStorage;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.extensions.TextViewExtensionsKt;
import ru.zenrenix.www.utils.Utils;

/**
 * Every add* helper appends a new row with addView, so row order on screen is exactly the call
 * order inside update() and addInfo().
 */
public class OrderInfoView extends LinearLayout implements UpdateListener
{

	/**
	 * Values for typeInfo, which update() switches on; any other value leaves the card
	 * empty.
	 */
	public static final int FULL_INFO = 0;
	public static final int RATING_INFO = 1;
	public static final int SPECIAL_INFO = 2;
	
	protected Activity activity;
	protected Order order;
	/**
	 * The current order state, which every ServerSettings visibility check, the warnings and the
	 * three button listeners read.
	 */
	protected Enums.OrderState state;
	/**
	 * Passed with state to every visibility check and to getClientPhone, so the same order can
	 * show different rows for different values.
	 */
	protected boolean isCars;
	protected int typeInfo = FULL_INFO;
	/**
	 * Handed only to the address item's nav button setter, together with the nav listener.
	 */
	protected boolean fromTariff = false;
	
	/**
	 * Created once by create() and kept across rebuilds; update() re-adds its view after clearing
	 * the layout.
	 */
	protected AddressOrderItem addressOrderItem;
	
	public OrderInfoView(Context context) 
	{
		super(context);
	}

	public OrderInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OrderInfoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Rebuilds at once; if setActivity has not been called yet, nothing is shown until a later
	 * update().
	 */
	public void setOrder(Order order, Enums.OrderState state, boolean isCars)
	{
		this.order = order;
		this.state = state;
		this.isCars = isCars;
		update();
	}
	
	/**
	 * Shortcut that fixes the state to Inside and isCars to false.
	 */
	public void setOrder(Activity activity, Order order)
	{
		setActivity(activity);
		setOrder(order, Enums.OrderState.Inside, false);
	}
		
	/**
	 * Also rebuilds, so calling setOrder and then setTypeInfo builds the card twice.
	 */
	public void setTypeInfo(int type, boolean fromTariff)
	{
		this.typeInfo = type;
		this.fromTariff = fromTariff;
		update();
	}

	/**
	 * Opens the navigator; tryDestAddress comes from the destination-address visibility setting
	 * for the current state.
	 */
	protected View.OnClickListener navButtonOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			boolean tryDestAddress = ServerSettings.isVisibleDestAdr(state, false);
			
			// до принятия заказа при коротком адресе подачи маршрут не передаём
			RoutePoints rp = null;
			// True when the short-source-address setting is off or the order has left the none/new
			// states. With the setting on and a new order it is false, so rp stays null and no
			// route is handed over.
			boolean isUseShortSourceAddres = !ServerSettings.isUseShortSourceAddressBeforeAccept() || !(state.isNone() || state.isNewOrder());  
			if(isUseShortSourceAddres)
				rp = new RoutePoints(order.route);
									
			NavigatorManager.startNavigator(activity, rp, tryDestAddress, state);	
		}
	};
	
	/**
	 * Tries three actions in the same priority that isVisibleCall uses: a direct call to the
	 * client phone, then a client-driver connection, then a call to the service phone.
	 */
	protected View.OnClickListener callButtonOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (  isUseCall(order)  ) {
				String phone = order.getClientPhone(state, isCars);
				Core.getMainActivity().call(phone);
			}
			else
			if (  isCanConnectClientAndDriver(order)  ) {
				Core.connectFromOrderViewAct(activity);
				
				// v.setEnabled false, а через 10 секунд включаем кнопку
				v.setEnabled(false);
				// The button is captured in the handler, so after the 10000 ms delay the same view
				// is enabled again; a click in the meantime is ignored because the view is
				// disabled.
				Handler handler = new Handler()
				{
			        @Override
			        public void handleMessage(Message msg) 
			        {
			        	v.setEnabled(true);
			        }
				};
				handler.sendEmptyMessageDelayed(0, 10000);
			} 
			else 
			if (  ServerSettings.isUseCallServicePhone()  ) {
				String phone = ServerSettings.getServicePhone();
				Core.getMainActivity().call(phone);
			}
		}
		
	};
	
	/**
	 * Sends the client name only when it may be shown, otherwise an empty string. An order with
	 * chat messages always opens the history chat, even when isVisibleChat() is false.
	 */
	protected OnClickListener chatButtonOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String clientName = "";

			if(  order.isOECOrder() || Orders.isClientNameVisible(state,order.clientGroupId,isCars)  )
				clientName = order.clientName;  
			
			if (  order.hasChatMessages  )
				DrvMessages.showHistOrderChat(activity, order.id, clientName);
			else
			if (  isVisibleChat()  )
				DrvMessages.showOrderChat(activity, order.id, clientName);
		}
	};
	
	/**
	 * Needs a positive order id and either an accepted/at-place state or an inside state with the
	 * core flag set. Once isUseCall is true, the result is whatever isVisiblePhone says, and the
	 * later branches are not tried. The service-phone branch also needs a non-empty number.
	 */
	private boolean isVisibleCall()
	{
		boolean isVisCall = false;
		
		if (  order.id > 0  ) {
			if (  state.isAcceptedOrAtPlace() 
			    ||
				(state.isInside() && Core.isVisibleCallButtonInInsideOrder())
			   ) {
				if (  isUseCall(order)  ) {
					isVisCall = ServerSettings.isVisiblePhone(state, isCars, order.clientAbsent);
				}
				else
				if (  isCanConnectClientAndDriver(order)  ) {
					isVisCall = true;
				}
				else
				if (  ServerSettings.isUseCallServicePhone() 
					  &&
					  !TextUtils.isEmpty(ServerSettings.getServicePhone())
					 ) {
					isVisCall = true;
				} 
			} 
		}
		
		return isVisCall;
	}
	
	// Видна ли кнопка чата с клиентом
	protected boolean isVisibleChat()
	{
		return Core.getTaximeterData().isExistClientChat(order.id);
	}
	
	/**
	 * True when the global always_use_call resource is set, or an OEC order's creator market uses
	 * calls, or a non-OEC order's server setting does.
	 */
	private boolean isUseCall(Order order)
	{
		boolean res = false;
		
		if (  Core.getBoolean(R.bool.always_use_call)  
			  ||
			  (  order.isOECOrder() 
				 &&
				 MarketsStorage.isUseCall(order.creatorTaxiMarketId) 
			  )   
			  ||
			  (  !order.isOECOrder() 
			     &&
				 ServerSettings.isUseCallForConnectClientAndDriver() 
			  )  
		   ) {
			res = true;
		}
		
		return res;
	}

	/**
	 * Same OEC split as isUseCall: OEC orders ask the creator market, all others ask
	 * ServerSettings.
	 */
	boolean isCanConnectClientAndDriver(Order order)
	{
		if (  !order.isOECOrder() && ServerSettings.isCanConnectClientAndDriver()  )
			return true;
		
		if (  order.isOECOrder() && MarketsStorage.isCanConnectClientAndDriver(order.creatorTaxiMarketId)  )
			return true;
			
		return false;
	}

	/**
	 * The context must be an Activity, because the cast fails on any other context;
	 * AddressOrderItem is built only on the first call.
	 */
	protected void create()
	{
		if (  addressOrderItem == null  ) {
			addressOrderItem = new AddressOrderItem((Activity)getContext());
		}
	}
	
	@Override
	public void update()
	{
		// без активности строить нечего
		if (  activity == null  ) return;
		
		create();
		
		// Required because every add* call appends. Without it, each rebuild would leave the
		// previous rows in place and stack the new ones below them.
		removeAllViews();

		if (  order != null  ) {
			// Any typeInfo value other than the three constants leaves the card empty;
			// SPECIAL_INFO is the last case, so it needs no break.
			switch (typeInfo)
			{
			case FULL_INFO:
				addOrderTitle();
				addWarning();
				addAddressOrderItem();
				addInfo();
				addStandardAttributes();
				addAttributes();
				break;
			case RATING_INFO:
				addAddressOrderItem();
				addCustomer();
				addPaymentType();
				break;
			case SPECIAL_INFO:				 
				addDateTime();
				addSpecialType();
				addSource();
				addDistance();
				addComments();
			}
		}
	}
	
	/**
	 * Call and chat visibility are worked out only at build time, so a change in state or chat
	 * data shows only after another update().
	 */
	protected void addAddressOrderItem() 
	{
		addView(addressOrderItem.getView(), getLLAddressLayoutParams());
		addressOrderItem.setNavButtonOnClickListener(fromTariff, navButtonOnClickListener);
		addressOrderItem.setCallButtonOnClickListener(isVisibleCall(), callButtonOnClickListener);
		addressOrderItem.setChatButtonOnClickListener(isVisibleChat(), chatButtonOnClickListener);
		addressOrderItem.update(order, state, isCars);
	}
	
	/**
	 * The order of these calls is the order of the info rows on screen.
	 */
	protected void addInfo()
	{
		addClientSmsStatus();
		addCallBackToClientState();
		addCustomer();
		addClientName();
		addClientRating();
		addTariffName();
		addPaymentType();
		addUdsName();
		addComments();
		addClientInfo();
		addPassenger();		
		addAmount();
		addOrderType();
		addClientPhone();
		addCreatorTaxi();
		addFlightNumber();
	}

	protected void addDateTime()
	{
		// Passing a colour tints both the alarm icon and the text, and makes the text bold.
		addIconAndText(R.drawable.ic_access_alarm, order.getSourceTimeStr(), R.color.blue_main);
	}

	protected void addSpecialType()
	{
		addIconAndText(R.drawable.ic_order_bundle, OrderBundleStorage.INSTANCE.getNameById(order.orderBundleTypeId));
	}

	protected void addSource()
	{
		// Reuses the nav listener, so the button beside the source address behaves like the
		// address block's nav button.
		addIconAndText(R.drawable.ring, order.getSourceAddress(state), R.drawable.ic_navigation_button, navButtonOnClickListener);
	}

	/* Отображается расстояние до клиента */
	protected void addDistance() 
	{
		if(  Utils.RoundSumm(order.distFromCrew, 2) > 0  )
			addIconAndText(R.drawable.ic_navigation_button, order.getDistFromCrewText());
	}
	
	protected void addClientSmsStatus()
	{
		String txt = Orders.getClientSmsStatus(activity, order, state, isCars);
		// A null text from Orders means there is no status to show, so no row is added.
		if (txt != null) addOrderInfo(R.string.order_str_client_sms_status, txt);
	}
	
	protected void addCallBackToClientState()
	{
		String txt = Orders.getCallBackToClientState(activity, order, state, isCars);
		if (txt != null) addOrderInfo(R.string.order_str_call_back_to_client_state, txt);
	}

	protected void addClientName()
	{
		// The label changes with the client type: jur-person text for a legal entity, fiz-person
		// text otherwise.
		if(  !Utils.isEmpty(order.clientName)
			 &&
			 (  order.isOECOrder() 
				 ||
				 Orders.isClientNameVisible(state, order.clientGroupId, isCars)
			 )
		  )
			addOrderInfo(order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person, order.clientName);
	}

	protected void addClientRating()
	{
		// Only ratings in (0, 5] are drawn: 4.5 shows, while 0 or 6 adds no row.
		if(  order.clientRating>0 && order.clientRating<=5
				&&
				ServerSettings.isVisibleClientRating(state,isCars,order.clientAbsent)
		)
			addRating(order.clientRating);
	}
	
	protected void addTariffName()
	{	
		boolean showTariff = order.isOECOrder() || ServerSettings.isVisibleTariff(state,isCars);
		// Hidden for an order whose creator market is set (id > 0) and that carries either a
		// market fixed sum or a market tariff id. For example, creator 7 with fixed sum 0 and
		// tariff id 3 gives false and no tariff row.
		boolean showOnTaximeterTariff = (order.creatorTaxiMarketId <= 0 || ((order.marketFixedSum <= 0) && (order.marketTariffId <= 0)));
		
		if (   showTariff
			   && 
			   showOnTaximeterTariff
			   &&
			   !Utils.isEmpty(order.getTariffName())
		  ) addOrderInfo(R.string.order_str_tariff, order.getTariffName());
	}

	protected void addUdsName()
	{
		if (!Utils.isEmpty(order.udsName) && (order.isOECOrder() || ServerSettings.isVisibleUdsName(state, isCars)))
			addOrderInfo(R.string.order_str_uds, order.udsName);
	}

	/**
	 * The order comment counts only when visible, but the bundle comment is always added, after a
	 * blank line. "A" plus "B" gives "A\n\nB"; with the order comment hidden, only "B" is shown.
	 */
	protected void addComments()
	{
		String comment = "";

		if (order.isOECOrder() || ServerSettings.isVisibleComment(state, isCars)) {
			if(!Utils.isEmpty(order.comments)) comment = order.comments;
		}

		if (!Utils.isEmpty(order.orderBundleComment)) {
			comment += (!TextUtils.isEmpty(comment)) ? "\n\n" : "";
			comment += order.orderBundleComment;
		}

		if (!TextUtils.isEmpty(comment)) addOrderComment(R.string.order_str_comment, comment);
	}

	protected void addClientInfo()
	{
		if ((order.isOECOrder() || ServerSettings.isVisibleClientInfo(state, isCars, order.clientAbsent)) && !Utils.isEmpty(order.clientInfo))
			addOrderComment(R.string.order_str_client_info, order.clientInfo);
	}

	protected void addOrderComment(int titleResId, CharSequence text)
	{
		// The appended colon keeps the title non-empty, so the title line is always visible on
		// this path.
		CharSequence rowTitle = getContext().getString(titleResId) + ":";
		View row = getRowOrderComment(rowTitle, text);
		LinearLayout.LayoutParams layoutParams = getLLLayoutParams();

		addView(row, layoutParams);
	}

	protected View getRowOrderComment(CharSequence title, CharSequence text)
	{
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.row_order_comment, null);

		// Заголовок
		TextView tvTitle = view.findViewById(R.id.tv_order_comment_title);
		tvTitle.setText(title);
		tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

		// Текст
		TextView tvText = view.findViewById(R.id.tv_order_comment_text);
		// text.toString() is called directly, so text must not be null.
		TextViewExtensionsKt.renderLinks(tvText, text.toString());
		return view;
	}

	protected void addPassenger()
	{
		if(!Utils.isEmpty(order.passenger))
			addOrderInfo(R.string.order_str_passenger, order.passenger);
	}

	protected void addAmount()
	{
		// Needs amount > 0 even when another value is shown. Amount 500 with costForDriver 420
		// shows 420 on a cashless order and 500 otherwise.
		if(order.amount>0 && (order.isOECOrder()||ServerSettings.isVisibleAmount(state,isCars)))
			addOrderInfo(R.string.s_stat_text_summ,Utils.amnt2Str(order.costForDriver>0&&order.cashless?order.costForDriver:order.amount));
	}

	protected void addPaymentType()
	{
		// Within the visible case, a row appears only for orders that are not cashless; cashless
		// orders get no payment row.
		if ((order.isOECOrder() || ServerSettings.isVisiblePaymentType(state, isCars))){
			if(!order.isCashless())
				addOrderInfo(R.string.payment_type, R.string.order_str_not_cashless);
		}
	}

	protected void addCustomer()
	{
		if ((order.isOECOrder() || ServerSettings.isVisibleCustomer(state, isCars)) && !Utils.isEmpty(order.customer))
			addOrderInfo(R.string.order_str_customer, order.customer);
	}

	protected void addOrderType()
	{
		if ((order.isOECOrder() || ServerSettings.isVisibleOrderType(state, isCars)) && order.isHourly)
			addOrderInfo(R.string.order_str_type, R.string.order_str_hourly);
	}

	protected void addClientPhone()
	{
		if(!Utils.isEmpty(order.clientPhone))
			if(order.isOECOrder() || ServerSettings.isVisiblePhone(state,isCars,order.clientAbsent))
				addOrderInfo(R.string.order_str_phone, order.clientPhone);
	}

	protected void addCreatorTaxi()
	{
		// Needs a creator market id, a non-empty creator name and the server setting. A market
		// missing from storage, or one with showCreatorTaxiName off, still gives no row.
		if (order.creatorTaxiMarketId > 0 && !Utils.isEmpty(order.creatorTaxiName) && ServerSettings.isVisibleCreatorTaxiName(state, isCars, order.clientAbsent)) {
			Market mkt = MarketsStorage.getMarketById(order.creatorTaxiMarketId);
			if (mkt != null && mkt.showCreatorTaxiName) {
				addOrderInfo(R.string.order_str_service_creator, order.creatorTaxiName);
			}
		}
	}
	
	protected void addFlightNumber()
	{
		if(!Utils.isEmpty(order.flightNumber))
			addOrderInfo(R.string.flightNumber, order.flightNumber);
	}

	protected void addOrderTitle()
	{
		/* запрет отображения поля "№ заказа" */
		if(  ServerSettings.isShowOrderId()
			   &&
			   order.id > 0	
		  ) addOrderInfo(R.string.s_order, " №" + order.id);
	}
	
	/**
	 * Several warnings can stack in one card. The two "crew can't get order" texts are exclusive:
	 * when the crew already has an order, the more specific text replaces the general one.
	 */
	protected void addWarning() 
	{	
		if (state.isConfirmed())
			addWarning(R.string.order_wait_accepted);

		//Проверка на тип заказа
		if (order.isPersonalOrder) {
			addWarning(R.string.order_personal_from_customer);
		}

		// если у экипажа уже есть заказ, то текст другой
		if (  !order.crewCanGetOrder && state.isNone() && Core.getTaximeterData().isExistOrder()  ) {
			addWarning(R.string.you_cant_get_exist_order);
		}
		else {
			if (  !order.crewCanGetOrder && state.isNone()  )
				addWarning(R.string.order_crew_cant_get_order);
		}
			
	}

	protected void addStandardAttributes()
	{
		// Each standard attribute gets its own inflated row with an icon and a string resource;
		// the left padding of 8 is in raw pixels.
		for (Order.StandardAttribute standardAttr : order.getStandardAttribute(state, isCars))
		{
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			View view = layoutInflater.inflate(R.layout.row_standart_attribute, null);

			ImageView imageView = view.findViewById(R.id.icon);
			imageView.setImageResource(standardAttr.iconId);
			view.findViewById(R.id.icon).setPadding(8, 0, 0, 0);
			view.findViewById(R.id.icon).setVisibility(View.VISIBLE);

			TextView textView = view.findViewById(R.id.text);
			textView.setText(standardAttr.stringId);

			LinearLayout.LayoutParams layoutParams = getLLLayoutParams();
			addView(view, layoutParams);
		}
	}

	protected void addAttributes()
	{
		// Hidden attributes are skipped. The short-name view is shown only when a short name
		// exists, and the text becomes "name = value" only for a non-empty value.
		for (Attribute attr : order.getAttributes())
		{
			if (attr.isHidden) {
				continue;
			}

			LayoutInflater layoutInflater = activity.getLayoutInflater();
			View row = layoutInflater.inflate(R.layout.row_attribute, null);

			AttributeView avShortName = row.findViewById(R.id.av_short_name);
			avShortName.setAttribute(attr);

			int visibility = View.GONE;
			if (attr.isExistShortName()) {
				visibility = View.VISIBLE;
			}
			avShortName.setVisibility(visibility);

			TextView tvName = row.findViewById(R.id.tv_name);

			String fullName = attr.name;
			if (attr.curValue != null && !attr.curValue.isEmpty()) {
				fullName = fullName.concat(" = ").concat(attr.curValue);
			}

			// The meeting attribute becomes an underlined blue link only in inside, at-place or
			// accepted states; in other states it is plain text.
			if (attr.id == ServerSettings.getMeetingAttribute() && state.isInsideOrAtPlaceOrAccepted()) {
				SpannableString content = new SpannableString(fullName);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvName.setText(content);
				tvName.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));

				// A null value is passed to the meeting screen as an empty string.
				tvName.setOnClickListener(v -> MeetingLogoAct.show(getContext(), order.id, Enums.MeetingLogoTypeEnum.Order.getValue(), attr.curValue == null ? "" : attr.curValue));
			} else {
				tvName.setText(fullName);
			}

			LinearLayout.LayoutParams layoutParams = getLLLayoutParams();
			addView(row, layoutParams);
		}
	}

	protected void addWarning(int stringId)
	{
		// Name resource 0 gives an empty name, so getRowOrderInfo hides the label and only the red
		// text shows.
		addRedValueText(0, getContext().getString(stringId));
	}
	
	protected void addGreenValueText(int nameResId, CharSequence valueText)
	{
		View row = getRowOrderInfo(getContext().getString(nameResId), valueText);
		TextView tvText = row.findViewById(R.id.tv_text);
		tvText.setTextColor(getResources().getColor(R.color.green_main));

		LinearLayout.LayoutParams layoutParams = getLLLayoutParams();
		addView(row, layoutParams);
	}
	
	protected void addRedValueText(int nameResId, CharSequence valueText)
	{
		String name = "";
		// A non-positive resource id is treated as "no label" rather than looked up.
		if (nameResId > 0) name = getContext().getString(nameResId);
		View row = getRowOrderInfo(name, valueText);
		TextView tvText = row.findViewById(R.id.tv_text);
		tvText.setTextColor(getResources().getColor(R.color.red_main));
		// The blink animation and bold face mark the value as a warning, on top of the red colour.
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_blink_start_button);
		tvText.setAnimation(anim);
		tvText.setTypeface(null, Typeface.BOLD);

		LinearLayout.LayoutParams layoutParams = getLLLayoutParams();
		addView(row, layoutParams);
	}

	protected void addOrderInfo(int nameResId, int valueResId)
	{
		// Both name and value are string resources, used for fixed texts such as hourly or
		// not-cashless.
		View row = getRowOrderInfo(getContext().getString(nameResId), getContext().getString(valueResId));
		LinearLayout.LayoutParams layoutParams = getLLLayoutParams();
		addView(row, layoutParams);
	}

	protected void addOrderInfo(int nameResId, CharSequence valueText)
	{
		View row = getRowOrderInfo(getContext().getString(nameResId), valueText);
		addView(row, getLLLayoutParams());
	}

	protected void addRating(float rating)
	{
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View row = layoutInflater.inflate(R.layout.row_rating, null);

		TextView tvName = row.findViewById(R.id.tv_name);
		tvName.setText(R.string.rating);

		RatingBar ratingBar = row.findViewById(R.id.rating_bar);
		ratingBar.setRating(rating);
		// Set as an indicator so the user sees the rating but cannot change it.
		ratingBar.setIsIndicator(true);

		addView(row, getLLLayoutParams());
	}
	
	/**
	 * -1 and null mean no text colour and no button; these three overloads only fill in those
	 * defaults.
	 */
	protected void addIconAndText(int iconResId, CharSequence text)
	{
		addIconAndText(iconResId, text, -1, null, -1);
	}
	
	protected void addIconAndText(int iconResId, CharSequence text, int colorTextId)
	{
		addIconAndText(iconResId, text, -1, null, colorTextId);
	}
	
	protected void addIconAndText(int iconResId, CharSequence text, int buttonResId, OnClickListener buttonOnClickListener)
	{
		addIconAndText(iconResId, text, buttonResId, buttonOnClickListener, -1);
	}
	
	protected void addIconAndText(int iconResId, CharSequence text, int buttonResId, OnClickListener buttonOnClickListener, int colorTextId)
	{
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View row = layoutInflater.inflate(R.layout.row_order_info_with_icon, null);
		ImageView imageView = row.findViewById(R.id.imageView);

		imageView.setImageResource(iconResId);

		TextView textView = row.findViewById(R.id.textView);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);

		// -1 means no colour; any other value is treated as a colour resource id for both the icon
		// tint and the text.
		if(  colorTextId!=-1  ) {
			int textColor = getResources().getColor(colorTextId);
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);			
			textView.setTextColor(textColor);
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}

		ImageView button = row.findViewById(R.id.button);
		// The button needs both a listener and a positive resource id; if either is missing, it is
		// removed from the layout with GONE.
		if (buttonOnClickListener != null && buttonResId > 0) {
			button.setImageResource(buttonResId);
			button.setOnClickListener(buttonOnClickListener);
			button.setVisibility(View.VISIBLE);
			// при наличии кнопки текст выделяется жирным и крупным шрифтом
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			// setTextSize with a single float uses scaled-pixel units, so this is 18sp.
			textView.setTextSize(18);
		} else {
			button.setVisibility(View.GONE);
		}

		addView(row, getLLLayoutParams());
    }

	
	protected View getRowOrderInfo(CharSequence name, CharSequence valueText)
	{
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View row = layoutInflater.inflate(R.layout.row_order_info, null);

		TextView tvName = row.findViewById(R.id.tv_name);
		// An empty name hides the label so that the value alone fills the row.
		boolean isEmptyName = TextUtils.isEmpty(name);
		tvName.setText(name);
		tvName.setVisibility(isEmptyName ? View.GONE : View.VISIBLE);

		TextView tvText = row.findViewById(R.id.tv_text);
		tvText.setText(valueText);

		return row;
	}

	protected LinearLayout.LayoutParams getLLAddressLayoutParams()
	{
		// The address block wraps its height and uses a side-margin factor of 1 (4dp), while info
		// rows use a factor of 4.
		return createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	}

	/**
	 * Rows use MATCH_PARENT height with weight 1 and a side-margin factor of 4, giving 16dp on
	 * each side.
	 */
	protected LinearLayout.LayoutParams getLLLayoutParams()
	{
		return createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 4);
	}

	protected LinearLayout.LayoutParams createLayoutParams(int width, int height, int horizontalMargin)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutParams.weight = 1;

		// The vertical margin is always 4dp, whatever horizontalMargin is.
		int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());

		// The side margin is 4dp times horizontalMargin. A factor of 4 gives 16dp, which at
		// display density 2.0 is 32 pixels; the int cast truncates any fraction.
		int startEndMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4 * horizontalMargin, getContext().getResources().getDisplayMetrics());
		layoutParams.leftMargin = startEndMargin;
		layoutParams.rightMargin = startEndMargin;
		layoutParams.topMargin = verticalMargin;
		layoutParams.bottomMargin = verticalMargin;
		return layoutParams;
	}
}
