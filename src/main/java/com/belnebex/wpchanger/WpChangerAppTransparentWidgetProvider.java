/*
 * Widget provider that keeps the parent's click wiring but uses a transparent layout.
 */
package com.belnebex.wpchanger;

public class WpChangerAppTransparentWidgetProvider extends WpChangerAppWidgetProvider {
	@Override
	protected int getLayoutId() {
		return R.layout.wp_changer_widget_transparent;
	}
}
