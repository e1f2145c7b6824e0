/*
 * Shows a centred card over a translucent black backdrop that fills the window. The card holds an
 * optional title with a divider, an optional message or image, and a row of two equally weighted
 * buttons. The one-argument constructor builds the DialogLayout tree once and adds it as content.
 * setTitle, setMessage and setImageResource then reveal and fill the matching hidden views, and
 * the button getters hand the buttons to the caller. The themed constructor builds no layout, so
 * with it every setter does nothing and both getters return null.
 */
package com.baidu.browser.explorer.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BdPopDialog extends Dialog {
	/**
	 * Null only when the themed constructor was used; every method below checks it first.
	 */
	private DialogLayout mDialogLayout; // 视图

	/**
	 * 使用一种没有遮罩，使用透明theme的dialog
	 * 
	 * @param context
	 *            你的上下文
	 */
	public BdPopDialog(Context context) {
		// The theme is looked up by style name in the app's own package. If it is missing,
		// getIdentifier returns 0 and Dialog uses the context's default dialog theme.
		super(context, context.getResources().getIdentifier("BdExplorerNoMaskDialogTheme", "style", context.getPackageName()));
		mDialogLayout = new DialogLayout(context);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Full-window params, so the DialogLayout's own background is what dims the screen around
		// the card.
		addContentView(mDialogLayout, params);
	}

	public BdPopDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * 设置dialog 标题，不设置标题时会隐藏标题和分割线，并且居中显示内容
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// A null or empty title is ignored, so the title and divider keep their current
		// visibility. A title shown earlier is not hidden again.
		if (mDialogLayout != null && !TextUtils.isEmpty(title)) {
			TextView titleView = mDialogLayout.getTitleView();
			if (titleView != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}

			if (mDialogLayout.getLineView() != null) {
				mDialogLayout.getLineView().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 设置dialog 显示的内容
	 * 
	 * @param msg
	 */
	public void setMessage(String msg) {
		if (mDialogLayout != null) {
			TextView messageView = mDialogLayout.getMessageView();
			if (messageView != null) {
				// Unlike setTitle, any value is accepted: null or an empty string still makes the
				// message view visible, only blank.
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(msg);
			}
		}
	}

	/**
	 * 设置内容部分显示图片
	 * 
	 * @param resId
	 *            背景资源
	 */
	public void setImageResource(int resId) {
		// Id 0 is ignored. The resource becomes the view's background rather than its image, so it
		// is stretched across the full content width.
		if (mDialogLayout != null && resId != 0) {
			ImageView imageView = mDialogLayout.getImageView();
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackgroundResource(resId);
			}
		}
	}

	/**
	 * 获取dialog 确定按钮
	 * 
	 * @return
	 */
	public BdTextButton getOkButton() {
		// Handed out so the caller can set text and listeners; this class attaches no listener and
		// never dismisses itself.
		if (mDialogLayout != null) {
			return mDialogLayout.getOkButton();
		}

		return null;
	}

	/**
	 * 获取dialog 取消按钮
	 * 
	 * @return
	 */
	public BdTextButton getCancelButton() {
		if (mDialogLayout != null) {
			return mDialogLayout.getCancelButton();
		}

		return null;
	}
	
	// 总容器
	private static class DialogLayout extends LinearLayout {
		/**
		 * Black at alpha 0x4C of 0xFF, about 30% opaque, drawn over the whole window as the
		 * backdrop.
		 */
		private static final int BACKGROUND_COLOR = 0x4C000000;

		// 内容容器
		private static final int VIEW_CONTAINER_BG = 0xFFF2F2F2; // 内容容器背景
		private static final int VIEW_CONTAINER_WIDTH = 280; // 内容容器宽度
		private static final int VIEW_CONTAINER_MIN_HEIGHT = 180; // 内容容器最小高度

		// 标题部分
		private static final int TITLE_HEIGHT = 40; // 标题高度
		private static final int TITLE_COLOR = 0xFF2E2E2E; // 标题颜色
		private static final int TITLE_SIZE = 16; // 标题字号

		// 中间线
		private static final int LINE_BG = 0xFFDADBDD; // 直线颜色
		private static final int LINE_HEIGHT = 1; // 直线高度

		// 消息提示部分
		private static final int MESSAGE_COLOR = 0xFF2E2E2E; // 消息显示颜色
		private static final int MESSAGE_PADDING_LEFT = 28; // 消息显示左边距
		private static final int MESSAGE_PADDING_RIGHT = 12; // 消息显示右边距
		private static final int MESSAGE_TEXTSIZE = 16; // 消息字号

		// 按钮部分
		private static final int BUTTON_CONTAINER_HEIGHT = 52; // 按钮容器高度
		private static final int BUTTON_CONTAINER_PADDING_LEFT = 10; // 按钮容器左边距
		private static final int BUTTON_CONTAINER_PADDING_RIGHT = 12; // 按钮容器右边距
		private static final int BUTTON_TEXT_SIZE = 16; // 按钮字号
		private static final int BUTTON_HEIGHT = 35; // 按钮高度
		private static final int BUTTON_MARGIN_LEFT = 5; // ok按钮右边距
		private static final int BUTTON_MARGIN_RIGHT = 5; // cancel按钮左边距
		private static final int BUTTON_TEXT_COLOR = 0xFF2E2E2E; // 按钮文字颜色
		private static final int BUTTON_BG_COLOR = 0xFFFFFFFF; // 按钮背景颜色
		private static final int BUTTON_PRESS_BG_COLOR = 0xFFE2E2E2; // 按钮点击背景颜色
		private static final int BUTTON_CORNER = 3; // 按钮背景圆角

		private TextView mTitleView;
		private View mLineView;
		private TextView mMessageView;
		private ImageView mImageView;

		private BdTextButton mOkButton;
		private BdTextButton mCancelButton;

		public DialogLayout(Context context) {
			super(context);

			// Every dp size below is multiplied by this and rounded: the 280 dp card becomes 560
			// px at density 2.
			float density = context.getResources().getDisplayMetrics().density;
			setOrientation(VERTICAL);
			setBackgroundColor(BACKGROUND_COLOR);
			// Centres the fixed-width card both ways inside the full-window layout.
			setGravity(Gravity.CENTER);

			// //////////////View container//////////////
			LinearLayout container = new LinearLayout(context);
			container.setOrientation(VERTICAL);
			container.setBackgroundColor(VIEW_CONTAINER_BG);
			// A minimum, not a fixed height, so a long message or a tall image grows the card past
			// 180 dp.
			container.setMinimumHeight(Math.round(VIEW_CONTAINER_MIN_HEIGHT * density));

			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(Math.round(VIEW_CONTAINER_WIDTH * density), LinearLayout.LayoutParams.WRAP_CONTENT);
			containerParams.gravity = Gravity.CENTER;
			addView(container, containerParams);

			// title
			mTitleView = new TextView(context);
			// Starts hidden, as do the divider, message and image, so an untouched dialog shows
			// only the empty content area and the buttons.
			mTitleView.setVisibility(View.GONE);
			mTitleView.setTextColor(TITLE_COLOR);
			mTitleView.setTextSize(TITLE_SIZE);
			mTitleView.setSingleLine(true);
			mTitleView.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(TITLE_HEIGHT * density));
			titleParams.gravity = Gravity.CENTER;
			container.addView(mTitleView, titleParams);

			// line
			mLineView = new View(context);
			mLineView.setVisibility(View.GONE);
			mLineView.setBackgroundColor(LINE_BG);
			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(LINE_HEIGHT * density));
			container.addView(mLineView, lineParams);

			// 内容区域
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(VERTICAL);
			layout.setGravity(Gravity.CENTER);
			// Height 0 with weight 1 gives this area whatever the minimum height leaves over. At
			// density 2 with no title that is 360-104 = 256 px, and a short message is centred in
			// it.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			layoutParams.weight = 1;
			container.addView(layout, layoutParams);

			// message
			mMessageView = new TextView(context);
			mMessageView.setVisibility(View.GONE);
			mMessageView.setTextSize(MESSAGE_TEXTSIZE);
			mMessageView.setTextColor(MESSAGE_COLOR);
			mMessageView.setPadding(Math.round(MESSAGE_PADDING_LEFT * density), 0, Math.round(MESSAGE_PADDING_RIGHT * density), 0);
			LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			messageParams.gravity = Gravity.CENTER;
			layout.addView(mMessageView, messageParams);

			// image
			mImageView = new ImageView(context);
			mImageView.setVisibility(View.GONE);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			imageParams.gravity = Gravity.TOP;
			layout.addView(mImageView, imageParams);

			// 按钮容器
			LinearLayout buttonContainer = new LinearLayout(context);
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonContainer.setPadding(Math.round(BUTTON_CONTAINER_PADDING_LEFT * density), 0, Math.round(BUTTON_CONTAINER_PADDING_RIGHT * density), 0);
			buttonContainer.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams btContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(BUTTON_CONTAINER_HEIGHT * density));
			container.addView(buttonContainer, btContainerParams);

			// button
			mOkButton = new BdTextButton(context);
			mOkButton.setTextSize(BUTTON_TEXT_SIZE);
			mOkButton.setTextColor(BUTTON_TEXT_COLOR);
			mOkButton.setTextPressColor(BUTTON_TEXT_COLOR);
			mOkButton.setBgColor(BUTTON_BG_COLOR);
			mOkButton.setPressBgColor(BUTTON_PRESS_BG_COLOR);
			mOkButton.setCorner(BUTTON_CORNER * density);
			// Both buttons wrap their content with weight 0.5, so spare row width is split equally
			// and their widths differ only by their text widths. The two 5 dp margins leave a 10
			// dp gap between them.
			LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(BUTTON_HEIGHT * density));
			okButtonParams.weight = 0.5f;
			okButtonParams.rightMargin = Math.round(BUTTON_MARGIN_LEFT * density);
			buttonContainer.addView(mOkButton, okButtonParams);

			mCancelButton = new BdTextButton(context);
			mCancelButton.setTextSize(BUTTON_TEXT_SIZE);
			mCancelButton.setTextColor(BUTTON_TEXT_COLOR);
			mCancelButton.setTextPressColor(BUTTON_TEXT_COLOR);
			mCancelButton.setBgColor(BUTTON_BG_COLOR);
			mCancelButton.setPressBgColor(BUTTON_PRESS_BG_COLOR);
			mCancelButton.setCorner(BUTTON_CORNER * density);
			LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(BUTTON_HEIGHT * density));
			cancelButtonParams.weight = 0.5f;
			cancelButtonParams.leftMargin = Math.round(BUTTON_MARGIN_RIGHT * density);
			buttonContainer.addView(mCancelButton, cancelButtonParams);
		}

		public TextView getTitleView() {
			return mTitleView;
		}

		public View getLineView() {
			return mLineView;
		}

		public TextView getMessageView() {
			return mMessageView;
		}

		public ImageView getImageView() {
			return mImageView;
		}

		public BdTextButton getOkButton() {
			return mOkButton;
		}

		public BdTextButton getCancelButton() {
			return mCancelButton;
		}
	}
}
