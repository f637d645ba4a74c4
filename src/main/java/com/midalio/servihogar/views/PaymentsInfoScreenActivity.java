/*
 * Shows three payment-method entries and an accept button, and on the first visit runs a guided
 * tutorial before any of them respond to taps. onCreate reads the "PAYMENTS_INFO_SCREEN_TUTORIAL"
 * preference: while it is empty, showCaseTC starts a chain in which each guide's dismissal opens
 * the next one (card, then bank, then submit). The last guide calls finishTutorial, which stores
 * the flag and attaches the click handlers through enableActions. Once the flag is stored, later
 * visits attach the handlers at once. Each entry opens its own popup through CUSTOM_POPUP, and
 * onPause and onResume set the shared Config.appIsPaused flag.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.R;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;

public class PaymentsInfoScreenActivity extends Activity {

    public SharedPreferences _preference;
    public Context context;

    /**
     * These text views act as buttons, but they get click listeners only in enableActions, so
     * while the tutorial is showing, tapping them does nothing.
     */
    public TextView btn1, btn2, btn3;
    public TextView details;
    /**
     * Each showcase step replaces both fields, so only the guide currently on screen is held here.
     */
    private GuideView.Builder builder;
    private GuideView mGuideView;
    /**
     * Reassigned by each CUSTOM_POPUP call; the close listener reads this field, so it dismisses
     * the popup built most recently.
     */
    MaterialDialog dialog;
    private View positiveAction;
    private ImageView closeButton;
    public Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_info_layout);

        _preference = getSharedPreferences("neptuno", MODE_PRIVATE);
        context = this;

        btn1 = (TextView) findViewById(R.id.payment_1);
        btn2 = (TextView) findViewById(R.id.payment_2);
        btn3 = (TextView) findViewById(R.id.payment_3);
        submit = (Button) findViewById(R.id.submit);

        // The empty default stands for a key that was never written, so the tutorial runs; any
        // stored value skips it.
        if (_preference.getString("PAYMENTS_INFO_SCREEN_TUTORIAL", "").isEmpty()) {
            showCaseTC();
        }
        else {
            enableActions();
        }
    }

    /**
     * Called once per onCreate path, either directly or from finishTutorial. setOnClickListener
     * replaces any earlier listener, so a repeated call would not stack handlers.
     */
    public void enableActions() {

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only finishes the activity; whatever activity lies below it on the back
                // stack comes back to the front.
                finish();
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CUSTOM_POPUP(0);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CUSTOM_POPUP(1);
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CUSTOM_POPUP(2);
            }
        });
    }

    /**
     * The flag is saved before the handlers are attached, so the tutorial is skipped on the next
     * onCreate even if this visit ends at once. apply writes asynchronously.
     */
    public void finishTutorial() {
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("PAYMENTS_INFO_SCREEN_TUTORIAL", "done");
        editor.apply();
        enableActions();
    }

    /**
     * First step of the chain. It highlights payment_1, and dismissing it opens showCaseBANK,
     * which highlights payment_2; dismissing that opens showCaseSubmit.
     */
    public void showCaseTC() {
        builder = new GuideView.Builder(this)
           .setTitle("Comprar con Tarjeta")
           .setContentText("Puedes comprar tus creditos con tarjeta de DEBITO/CREDITO.")
           .setViewAlign(AlignType.center)
           .setTitleGravity(Gravity.CENTER)
           .setContentGravity(Gravity.CENTER)
           .setButtonGravity(Gravity.CENTER)
           .setContentTextSize(14)
           .setTitleTextSize(17)
           .setButtonText(getString(R.string.next))
           .setTargetView(findViewById(R.id.payment_1))
           .setGuideListener(new GuideListener() {
               @Override
               public void onDismiss(View view) {
                   Log.d("Showcase:", "Success");
                   showCaseBANK();
               }
            });
        mGuideView = builder.build();
        mGuideView.show();
    }

    public void showCaseTIGO() {
        builder = new GuideView.Builder(this)
          .setTitle("TIGO MONEY")
          .setContentText("Puedes realizar la compra de tus nuevos creditos con TIGOMONEY.")
          .setViewAlign(AlignType.center)
          .setTitleGravity(Gravity.CENTER)
          .setContentGravity(Gravity.CENTER)
          .setButtonGravity(Gravity.CENTER)
          .setContentTextSize(14)
          .setTitleTextSize(17)
          .setButtonText(getString(R.string.next))
          .setTargetView(findViewById(R.id.payment_3))
          .setGuideListener(new GuideListener() {
              @Override
              public void onDismiss(View view) {
                  Log.d("Showcase:", "Success");
                  showCaseTIGO();
              }
           });
       mGuideView = builder.build();
       mGuideView.show();
    }

    /**
     * Second step, on payment_2. Its dismissal moves on to the submit guide rather than to
     * showCaseTIGO.
     */
    public void showCaseBANK() {
        builder = new GuideView.Builder(this)
          .setTitle("DEPOSITO O TRANSFERENCIA")
          .setContentText("Puedes realizar la compra de tus nuevos creditos con deposito o transferencia bancaria.")
          .setViewAlign(AlignType.center)
          .setTitleGravity(Gravity.CENTER)
          .setContentGravity(Gravity.CENTER)
          .setButtonGravity(Gravity.CENTER)
          .setContentTextSize(14)
          .setTitleTextSize(17)
          .setButtonText(getString(R.string.next))
          .setTargetView(findViewById(R.id.payment_2))
          .setGuideListener(new GuideListener() {
             @Override
             public void onDismiss(View view) {
                 Log.d("Showcase:", "Success");
                 showCaseSubmit();
             }
           });
          mGuideView = builder.build();
          mGuideView.show();
    }

    /**
     * Last step. It highlights the submit button with the finish label, and its dismissal records
     * the tutorial as done and enables the actions.
     */
    public void showCaseSubmit() {
        builder = new GuideView.Builder(this)
          .setTitle("Finalizar")
          .setContentText("Presiona aceptar para salir de esta pantalla.")
          .setViewAlign(AlignType.center)
          .setTitleGravity(Gravity.CENTER)
          .setContentGravity(Gravity.CENTER)
          .setButtonGravity(Gravity.CENTER)
          .setContentTextSize(14)
          .setTitleTextSize(17)
          .setButtonText(getString(R.string.finish))
          .setTargetView(findViewById(R.id.submit))
          .setGuideListener(new GuideListener() {
             @Override
             public void onDismiss(View view) {
                 Log.d("Showcase:", "Success");
                 finishTutorial();
             }
           });
           mGuideView = builder.build();
           mGuideView.show();
    }

    /**
     * The index selects the popup layout: 0 gives popup_tc, 1 gives popup_bank and 2 gives
     * popup_tigo_money. Any other value falls back to popup_tc, built with false as the second
     * customView argument, so it is not wrapped in a scroll view. The three entries pass only 0, 1
     * and 2.
     */
    public void CUSTOM_POPUP(final int position) {
        switch(position) {
          case 0:
          dialog = new MaterialDialog.Builder(context)
          .title(" ")
          .customView(R.layout.popup_tc, true)
          .negativeText("")
          .titleColorRes(R.color.white)
          .contentColorRes(R.color.white)
          .negativeColorRes(R.color.white)
          .backgroundColor(Color.parseColor("#00000001"))
          .build();
          break;

          case 1:
          dialog = new MaterialDialog.Builder(context)
          .title(" ")
          .customView(R.layout.popup_bank, true)
          .negativeText("")
          .titleColorRes(R.color.white)
          .contentColorRes(R.color.white)
          .negativeColorRes(R.color.white)
          .backgroundColor(Color.parseColor("#00000001"))
          .build();
          break;

          case 2:
          dialog = new MaterialDialog.Builder(context)
          .title(" ")
          .customView(R.layout.popup_tigo_money, true)
          .negativeText("")
          .titleColorRes(R.color.white)
          .contentColorRes(R.color.white)
          .negativeColorRes(R.color.white)
          .backgroundColor(Color.parseColor("#00000001"))
          .build();
          break;

          default:
          dialog = new MaterialDialog.Builder(context)
          .title(" ")
          .customView(R.layout.popup_tc, false)
          .negativeText("")
          .titleColorRes(R.color.white)
          .contentColorRes(R.color.white)
          .negativeColorRes(R.color.white)
          .backgroundColor(Color.parseColor("#00000001"))
          .build();
          break;
        }

        // The window background is made transparent so that only the custom layout is visible
        // around the dialog.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        // Every layout chosen above must contain a view with id closeButton; without it,
        // findViewById returns null and the next line throws.
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View view){
            dialog.dismiss();
          }
        });
        dialog.show();
      }

      @Override
      public void onPause() {
          super.onPause();
          // Config.appIsPaused is a shared static flag: it is true while this screen is paused and
          // false again once it resumes.
          Config.appIsPaused = true;
      }

      @Override
      public void onResume() {
          super.onResume();
          Config.appIsPaused = false;
      }

      @Override
      public void onBackPressed() {
          // Back only finishes this screen and, unlike the message screen, does not navigate
          // anywhere first.
          finish();
      }

}
