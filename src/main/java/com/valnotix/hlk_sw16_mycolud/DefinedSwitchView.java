/*
 * A compound view for one relay row, inflated from view_defined_switch: a selection checkbox, a
 * name label and an on/off image. The relay id and the last shown state live in fields, while the
 * selection lives only in the checkbox. Tapping the image changes nothing here; it hands this view
 * to the SwitchViewListener, and the listener's owner decides what to do and calls setSwitch to
 * show the result.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 一个继电器：选择框、名称、开关图片 */
public class DefinedSwitchView extends LinearLayout {

	public interface SwitchViewListener {
		void onClickListener(DefinedSwitchView dsw);
	}

	private int id;
	private boolean state;
	private CheckBox cbSelect;
	private TextView tvName;
	private ImageView imgSwitch;

	public DefinedSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_defined_switch, this);
		cbSelect = (CheckBox) findViewById(R.id.cbSelect);
		tvName = (TextView) findViewById(R.id.tvName);
		imgSwitch = (ImageView) findViewById(R.id.imgSwitch);
	}

	public void setID(int id, Context context) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setName(String name) {
		tvName.setText(name);
	}

	public void setChecked(boolean checked) {
		cbSelect.setChecked(checked);
	}

	public boolean isSelectChecked() {
		return cbSelect.isChecked();
	}

	public void setSwitch(boolean state) {
		this.state = state;
		// The field and the picture change together, so isState always reports what the image
		// shows.
		imgSwitch.setImageResource(state ? R.drawable.switch_on : R.drawable.switch_off);
	}

	public boolean isState() {
		return state;
	}

	public void setImgOnClickListener(final SwitchViewListener listener) {
		imgSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClickListener(DefinedSwitchView.this);
			}
		});
	}
}
