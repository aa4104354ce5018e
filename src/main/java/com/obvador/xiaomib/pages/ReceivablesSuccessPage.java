/*
 * Shows the result of a completed collection. It reads amount and stillPay strings from the page
 * extras and prints the collected sum and the remaining balance with two decimals. Both buttons
 * close the page with RESULT_OK, setting isBack to true or false so the opening page can decide
 * whether to close too.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

import java.text.DecimalFormat;

public class ReceivablesSuccessPage extends PageSingle {

    @Override
    public void onBuild(){
        super.onBuild();

        setContentView(R.layout.receivables_success_page);

        Bundle extras 	 = getExtras();
        String amount  = extras.getString("amount");
        String stillPay = extras.getString("stillPay");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }

        });

        ImageView statusImage 	= (ImageView)findViewById(R.id.statusImage);
        TextView message1Text 	= (TextView)findViewById(R.id.message1Text);
        TextView message2Text 	= (TextView)findViewById(R.id.message2Text);

        Button backBttn = (Button)findViewById(R.id.backBttn);
        Button newBttn  = (Button)findViewById(R.id.newBttn);

        // Empty strings are treated as 0 so Float.valueOf gets a number.
        if(amount.equals("")) amount = "0";
        Float amountm = Float.valueOf(amount);

        if(stillPay.equals("")) stillPay = "0";
        Float stillm = Float.valueOf(stillPay);

        // The remaining amount is stillPay minus amount; for example, stillPay 1000 and amount
        // 250.5 show 250.50 collected and 749.50 still owed. The pattern always prints two
        // decimals and at least one integer digit.
        message2Text.setText("已成功收款"
                + new DecimalFormat("#########0.00").format(amountm)
                + "元\n待还金额"
                + new DecimalFormat("#########0.00").format(stillm - amountm)
                + "元"
        );

        backBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                // isBack true asks the opening page to close as well; newBttn sends false so that
                // page stays open.
                extras.putBoolean("isBack",true);
                setResult(Activity.RESULT_OK,extras);
                close();
            }
        });

        newBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putBoolean("isBack",false);
                setResult(Activity.RESULT_OK,extras);
                close();
            }
        });

    }
}
