/*
 * Lets a worker buy credits by showing the balance, taking an amount and posting a BUY_CREDITS
 * request after a card popup or a transaction-code popup is filled. On the first visit a five-step
 * guided tour runs before any button listener exists; its end stores a preference flag, attaches
 * the listeners and opens the transfer screen. The popups leave the chosen method and code in
 * static fields that PROCESSDATA reads when Volley builds the request body. The server's
 * plain-text reply decides whether the screen leaves for the workers list or stays with a toast.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;
import com.midalio.servihogar.UserModel;
import com.happyfresh.showcase.GuideView;
import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.app.Dialog;

import java.util.Hashtable;
import java.util.Map;

public class CreditsScreenActivity extends Activity {
    public static Context context;
    public static TextView CREDITS, AMOUNT, pay1, pay2, pay3;
    public static MaterialSpinner categories;
    public static Button infoBtn, backBtn, bookBtn;
    //for dialog
    public static Dialog mDialog;
    public static SharedPreferences _preference;
    public static TextView title;
    /**
     * Set by the pay2 and pay3 handlers or by a valid card submit, and sent as paymentMethod.
     * Because it is static, it keeps its value across popups and across instances of this screen.
     */
    public static String paymentMethod = "";
    /**
     * Filled only by the code popup's submit; the card path leaves it as it was, so it holds the
     * last code entered, or empty.
     */
    public static String transcode = "";
    //end dialog
    MaterialDialog dialog;
    private GuideView.Builder builder;
    private GuideView mGuideView;
    private View positiveAction;
    private EditText cardName, cardNo, cardDate, cardCvv;
    /**
     * Points to the submit button of whichever popup was built last; the response handler in
     * PROCESSDATA restores its label.
     */
    private com.rey.material.widget.Button submit;
    private EditText code;
    private TextView shortDesc;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_screen);

        // This file holds the tutorial flag read below and the userid sent with each purchase.
        _preference = getSharedPreferences("neptuno", Context.MODE_PRIVATE);
        context = this;

        title = (TextView) findViewById(R.id.title);
        infoBtn = (Button) findViewById(R.id.settings);
        backBtn = (Button) findViewById(R.id.backBtn);
        bookBtn = (Button) findViewById(R.id.bookBtn);
        CREDITS = (TextView) findViewById(R.id.credits);
        AMOUNT = (TextView) findViewById(R.id.amount);
        pay1 = (TextView) findViewById(R.id.payment_1);
        pay2 = (TextView) findViewById(R.id.payment_2);
        pay3 = (TextView) findViewById(R.id.payment_3);


        mDialog = new Dialog(context);

        // UserModel.credits is read once here, so for example a balance of 12 shows "TIENES: 12"
        // until the screen is recreated.
        String credits = "TIENES: " + UserModel.credits;
        CREDITS.setText(credits);

        // A missing key reads as empty, so the tour runs on every visit until finishTutorial
        // stores "done". No listeners are attached during the tour, so taps on the buttons do
        // nothing until it ends.
        if (_preference.getString("WORKER_CREDITS_SCREEN_TUTORIAL", "").isEmpty()) {
            startTutorial();
        } else {
            enableActions();
        }

    }//END ONCREATE

    /**
     * Attaches every button listener. It is called either from onCreate or at the end of the tour,
     * so each creation of the screen wires the listeners once.
     */
    public void enableActions() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkGoBack();
            }
        });

        infoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.goTo(context, PaymentsInfoScreenActivity.class);
            }
        });

        bookBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        pay1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The card popup sets paymentMethod itself, and only after all four card fields
                // pass.
                POPUPCARD();

            }
        });

        pay2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The method is set before the popup is built because POPUPCODE picks its
                // instruction text from it.
                paymentMethod = "bank";
                POPUPCODE();

            }
        });

        pay3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                paymentMethod = "tigomoney";
                POPUPCODE();

            }
        });
    }

    //beginTUT
    public void finishTutorial() {
        // The flag is stored before the screen leaves for the transfer screen, so later visits
        // skip the tour even if that screen never returns here.
        SharedPreferences.Editor editor = _preference.edit();
        editor.putString("WORKER_CREDITS_SCREEN_TUTORIAL", "done");
        editor.apply();

        enableActions();

        Config.goTo(context, TransferScreenActivity.class);
    }

    /**
     * This is the first step of a chain where each step's onDismiss builds and shows the next:
     * balance, amount field, card option, bank option, third option, then finishTutorial. Every
     * step overwrites the builder and mGuideView fields.
     */
    public void startTutorial() {
       builder = new GuideView.Builder(this);

       mGuideView = builder.setTitle("Tus Creditos")
                .setContentText("Creditos disponibles en tu cuenta, los creditos sirven para poder recibir nuevos trabajos.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.credits))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseAmount();
                    }
                })
                .build();

        mGuideView.show();

    }

    public void showCaseAmount() {
        builder = new GuideView.Builder(this);

        mGuideView = builder.setTitle("Compra de Creditos")
                .setContentText("Ingresa la cantidad a comprar y sumar a tu balance actual de creditos.")
                .setViewAlign(AlignType.center)
                .setTitleGravity(Gravity.CENTER)
                .setContentGravity(Gravity.CENTER)
                .setButtonGravity(Gravity.CENTER)
                .setContentTextSize(14)
                .setTitleTextSize(17)
                .setButtonText(getString(R.string.next))
                .setTargetView(findViewById(R.id.amount))
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        Log.d("Showcase:", "Success");
                        showCaseTC();
                    }
                })
                .build();

        mGuideView.show();

    }

    /**
     * Third step, on the card option; dismissing it leads to showCaseBANK.
     */
    public void showCaseTC() {
        builder = new GuideView.Builder(this);

        mGuideView = builder.setTitle("Comprar con Tarjeta")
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
                })
                .build();

        mGuideView.show();

    }

    /**
     * This is the last step even though it is declared before showCaseBANK; it is reached from
     * that method, and dismissing it ends the tour.
     */
    public void showCaseTIGO() {
        builder = new GuideView.Builder(this);


        mGuideView = builder.setTitle("TIGO MONEY")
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
                        finishTutorial();
                    }
                })
                .build();

        mGuideView.show();

    }

    /**
     * Fourth step, reached from showCaseTC, on the bank option; it hands on to showCaseTIGO.
     */
    public void showCaseBANK() {
        builder = new GuideView.Builder(this);


        mGuideView = builder.setTitle("DEPOSITO O TRANSFERENCIA")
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
                        showCaseTIGO();
                    }
                })
                .build();

        mGuideView.show();

    }

    /**
     * Shared by the back button and onBackPressed. Back is refused with a toast while
     * DataModel.isBackEnabled is false, and PROCESSDATA sets that flag to true on any reply or
     * error.
     */
    public void checkGoBack() {
        if (DataModel.isBackEnabled) {
            Config.CLEAR();
            finish();
        } else {
            Config.toastCall(context, getResources().getString(R.string.back_not_allowed));
        }
    }

    //dialog -- transaction code (bank / TigoMoney)
    public void POPUPCODE() {
        // The popup is built on the static activity context; its custom layout supplies its own
        // submit and close controls.
        this.dialog = new MaterialDialog.Builder(CreditsScreenActivity.context)
                .title(" ")
                .customView(R.layout.popup_insert_code, false)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        final Window window = dialog.getWindow();
        // With the window background made transparent, only the custom layout shows.
        window.setBackgroundDrawableResource(R.color.transparent);

        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        submit = (com.rey.material.widget.Button) dialog.getCustomView().findViewById(R.id.submit);
        code = (EditText) dialog.getCustomView().findViewById(R.id.code);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);
        shortDesc = (TextView) dialog.getCustomView().findViewById(R.id.shortDesc);

        // paymentMethod was set by the tapping handler just before this call; for any other value
        // the layout's own text stays.
        if (paymentMethod.equalsIgnoreCase("tigomoney")) {
            shortDesc.setText("Numero TigoMoney: " + getResources().getString(R.string.tigo_money_account));
        }

        if (paymentMethod.equalsIgnoreCase("bank")) {
            shortDesc.setText(getResources().getString(R.string.bankDetails));
        }

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The code is not trimmed, so only a fully empty field is rejected. A non-empty
                // code is stored in transcode before the amount check runs.
                if (code.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa el codigo");
                } else {
                    transcode = code.getText().toString();
                    submit.setText("Procesando Solicitud...");
                    // false skips the card path and goes straight to PROCESSDATA once the amount
                    // passes.
                    checkInputs(false);

                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing closes only the popup; paymentMethod and transcode keep their values
                // for the next attempt.
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    //end dialog - transaction code

    //dialog - to capture card
    public void POPUPCARD() {
        this.dialog = new MaterialDialog.Builder(CreditsScreenActivity.context)
                .title(" ")
                .customView(R.layout.popup_credit_card, false)
                .negativeText("")
                .titleColorRes(R.color.white)
                .contentColorRes(R.color.white)
                .negativeColorRes(R.color.white)
                .backgroundColor(Color.parseColor("#00000001"))
                .build();

        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);

        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        submit = (com.rey.material.widget.Button) dialog.getCustomView().findViewById(R.id.submit);
        cardName = (EditText) dialog.getCustomView().findViewById(R.id.fullname);
        cardNo = (EditText) dialog.getCustomView().findViewById(R.id.cardNo);
        cardDate = (EditText) dialog.getCustomView().findViewById(R.id.cardDate);
        cardCvv = (EditText) dialog.getCustomView().findViewById(R.id.cardCvv);
        closeButton = (ImageView) dialog.getCustomView().findViewById(R.id.closeButton);


        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fields are checked in the order name, number, date, CVV, and only the first
                // empty one is reported.
                if (cardName.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa el nombre del dueño de la tarjeta!");
                } else if (cardNo.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa los digitos de la tarjeta!");
                } else if (cardDate.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa la fecha de exp de la tarjeta!");
                } else if (cardCvv.getText().toString().equalsIgnoreCase("")) {
                    Config.toastCall(context, "Por favor ingresa el CVV de la tarjeta!");
                } else {
                    paymentMethod = "card";
                    submit.setText("Realizando Reserva...");
                    checkInputs(true);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    //end dialog

    public void checkInputs(boolean card) {
        // Only a blank amount is caught here. For example "  " trims to empty and is refused,
        // while any other text goes on to the server as typed.
        if (AMOUNT.getText().toString().trim().equalsIgnoreCase("")) {
            Config.toastCall(context, "Debes ingresar una cantidad valida de creditos!");
        } else {
            if (card) {
                PROCESSCARD();
            } else {
                PROCESSDATA();
            }
        }
    }

    public void PROCESSCARD() {
        // Card purchases take the same request path as code purchases.
        PROCESSDATA();
    }

    public void PROCESSDATA() {
        // This local shadows the popup field, so the response handlers dismiss this progress
        // dialog while the popup stays open. Because it cannot be cancelled, the user waits for a
        // reply or an error.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("Procesando...")
                .titleColorRes(R.color.colorPrimaryDark)
                .content("Por favor espera mientras realizamos la solicitud de compra!")
                .contentColorRes(R.color.colorPrimaryDark)
                .cancelable(false)
                .iconRes(R.drawable.icon)
                .maxIconSize(80)
                .backgroundColorRes(R.color.colorPrimary)
                .progress(true, 0)
                .build();

        dialog.show();


        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/SERVICES_API_V1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Back is allowed again as soon as any reply arrives, whatever its
                        // content.
                        DataModel.isBackEnabled = true;

                        // Every character outside 7-bit ASCII is removed before comparing, so a
                        // reply of U+FEFF followed by "success" still matches.
                        String result = response.replaceAll("[^\\x00-\\x7F]", "");
                        Log.d("SERVIHOGAR",": Credits Result: " + result);
                        dialog.dismiss();

                        // The comparisons ignore case, so "SUCCESS" counts the same as "success".
                        if (result.equalsIgnoreCase("success")) {
                            Config.CLEAR();

                            if (paymentMethod.equalsIgnoreCase("5")) {
                                Config.toastCall(context, "Compra de creditos Exitosa!");
                            } else {
                                Config.toastCall(context, "Hemos recibido tu solicitud de compra satisfactoriamente!");
                            }

                            Config.goTo(context, WorkersScreenActivity.class);
                            finish();
                        } else if (result.equalsIgnoreCase("pending")) {
                            // pending also leaves for the workers screen, after restoring the
                            // popup button label and showing its own toast.
                            submit.setText(getResources().getString(R.string.confirm));
                            Config.toastCall(context, "La transaccion fue marcada como pendiente, pronto nos comunicaremos contigo");
                            Config.goTo(context, WorkersScreenActivity.class);
                            finish();
                        } else if (result.equalsIgnoreCase("already")) {
                            submit.setText(getResources().getString(R.string.confirm));
                            Config.toastCall(context, "Ya tiene un servicio pendiente no se puede continuar!");
                        } else {
                            submit.setText(getResources().getString(R.string.confirm));
                            Config.toastCall(context, "Ocurrio un error, no se puede continuar!");
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a network or HTTP error, back is re-enabled and the progress dialog
                        // closes, but the popup button keeps its in-progress label.
                        DataModel.isBackEnabled = true;

                        dialog.dismiss();

                        Toast.makeText(context, getResources().getString(R.string.volleyError), Toast.LENGTH_LONG).show();
                        Log.d("SERVIHOGAR", "Volley Error: " + error);


                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Hashtable rejects null values, so every value put here must be non-null. The
                // statics start as empty strings and the userid read defaults to empty.
                Map<String, String> params = new Hashtable<String, String>();
                params.put("db", "servihogar2020");
                // Volley reads these values when it builds the body, so the amount sent is
                // whatever the field holds at send time, trimmed.
                params.put("amount", AMOUNT.getText().toString().trim());
                params.put("transcode", transcode);
                params.put("paymentMethod", paymentMethod);
                params.put("action", "BUY_CREDITS");
                // If no userid was ever stored, an empty string is sent.
                params.put("userid", _preference.getString("userid", ""));

                return params;
            }
        };

        // The request uses a 30000 ms initial timeout and one retry, so there are at most two
        // attempts, with the default backoff multiplier stretching the timeout on the retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Config.requestQueue(context);
        // The request runs asynchronously, and Volley delivers the listeners on the main thread,
        // which lets them touch views and dialogs.
        requestQueue.add(stringRequest);

    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the same rule as the on-screen back button, and it applies even
        // during the tour, when that button has no listener.
        checkGoBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume keep the shared Config.appIsPaused flag matched to whether this
        // screen is in the foreground.
        Config.appIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.appIsPaused = false;
    }

}//END ACTIVITY
