/*
 * Holds a checkbox, description text and caption field together.
 */
package com.ap4.mm.elergone;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

class ViewHolder
{
    CheckBox checkbox;
    TextView desc;
    EditText caption;
}
