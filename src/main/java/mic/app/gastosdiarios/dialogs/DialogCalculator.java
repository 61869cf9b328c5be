package mic.app.gastosdiarios.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * DialogFragment class
 * This object shows a basic calculator
 */
public class DialogCalculator extends DialogFragment {

    private static final String TAG = "DIALOG_CALCULATOR";

    /**
     * Kept apart from the operator codes 1 to 4; getOperator maps it to an empty string.
     */
    private static final int NO_ACTION = -2;
    private static final int ADDITION = 1;
    private static final int SUBTRACTION = 2;
    private static final int MULTIPLICATION = 3;
    private static final int DIVISION = 4;

    private Context context;
    private Functions functions;
    private TextView textResult;
    private TextView textOperator;

    /**
     * Whole expression as typed and shown, e.g. "12+3". After a calculation it holds only the
     * rounded result text.
     */
    private String value;
    private int action = NO_ACTION;
    /**
     * result keeps the last calculated value; getAmount1 falls back to it when value has nothing
     * left of the operator.
     */
    private double amount1 = 0, amount2 = 0, result = 0;

    private OnUpdateResultListener updateListener;

    /**
     * Interface to connect this dialog to the main fragment or activity
     * This interface returns the calculated value to the caller fragment or activity
     */
    public interface OnUpdateResultListener {

        /**
         * Receives the value sent by this dialog, or empty if cancelled
         *
         * @param result variable back to the caller activity
         */
        void onUpdateResult(String result);
    }

    /**
     * Initializes this dialog and its methods
     *
     * @param context Activity or Fragment
     * @param value a number to sets the initial value or empty ("")
     * @param listener return the new value to the caller fragment or activity
     */
    private void initialize(@NonNull Context context, @NonNull String value,
            OnUpdateResultListener listener) {
        this.updateListener = listener;
        this.value = value;
        this.context = context;
        functions = new Functions(context);
    }

    /**
     * Use this factory method to create a new instance of
     * this DialogCalculator using the provided parameters
     *
     * @param context Activity or Fragment
     * @param value a number to sets the initial value or empty ("")
     * @param listener return the new value to the caller fragment or activity
     *
     * @return A new instance of fragment DialogCalculator
     */
    public static DialogCalculator newInstance(@NonNull Context context, @NonNull String value,
            OnUpdateResultListener listener) {
        Log.i(TAG, "DialogCalculator()");

        DialogCalculator dialogCalculator = new DialogCalculator();
        dialogCalculator.initialize(context, value, listener);
        return dialogCalculator;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without newInstance, the dialog has no caller to answer.
        if (updateListener == null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calculator, container);

        // Must be requested before the dialog content is shown.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Portrait widens the window to full width. The window exists by onStart.
        if (!functions.isLandscape()) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Theme theme = new Theme(context, view);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.titleDialog);
        textOperator = theme.setCalculatorTextResult(R.id.textOperator);
        textResult = theme.setCalculatorTextResult(R.id.textResult);
        Button buttonClear = view.findViewById(R.id.buttonClear);
        Button buttonResult = view.findViewById(R.id.buttonResult);
        ImageView imageViewDelete = theme.setCalculatorImageDelete(R.id.imageDelete);
        Button buttonSign = theme.setCalculatorButtonOperator(R.id.buttonSign);
        Button buttonDivide = theme.setCalculatorButtonOperator(R.id.buttonDivide);
        Button buttonMultiply = theme.setCalculatorButtonOperator(R.id.buttonMultiply);
        Button buttonAdd = theme.setCalculatorButtonOperator(R.id.buttonAdd);
        Button buttonDeduct = theme.setCalculatorButtonOperator(R.id.buttonDeduct);
        Button buttonPoint = theme.setCalculatorButtonNumber(R.id.buttonPoint);
        Button button0 = theme.setCalculatorButtonNumber(R.id.button0);
        Button button1 = theme.setCalculatorButtonNumber(R.id.button1);
        Button button2 = theme.setCalculatorButtonNumber(R.id.button2);
        Button button3 = theme.setCalculatorButtonNumber(R.id.button3);
        Button button4 = theme.setCalculatorButtonNumber(R.id.button4);
        Button button5 = theme.setCalculatorButtonNumber(R.id.button5);
        Button button6 = theme.setCalculatorButtonNumber(R.id.button6);
        Button button7 = theme.setCalculatorButtonNumber(R.id.button7);
        Button button8 = theme.setCalculatorButtonNumber(R.id.button8);
        Button button9 = theme.setCalculatorButtonNumber(R.id.button9);
        Button buttonYes = theme.setButton(R.id.buttonYes);
        Button buttonNo = theme.setButton(R.id.buttonNo);

        textOperator.setText("");
        textResult.setText(value);

        buttonClear.setOnClickListener(view1 -> setClear());
        imageViewDelete.setOnClickListener(view1 -> {
            if (!value.isEmpty()) {
                // Drops the last character, whether digit, point or operator. Dropping the
                // pending operator drops its action too.
                if (value.endsWith(getOperator(action))) action = NO_ACTION;
                value = value.substring(0, value.length() - 1);
                textResult.setText(value);
            }
        });
        buttonSign.setOnClickListener(view1 -> {
            if (!value.isEmpty()) {
                // A pending operation is calculated first, as the equals button does.
                if (action != NO_ACTION) {
                    setCalculation();
                }
                action = NO_ACTION;
                // Negates the whole current value and replaces it with the rounded text of the
                // negated amount.
                amount1 = -1.0 * functions.strToDouble(value);
                value = functions.roundDouble(amount1);
                textResult.setText(value);
                textOperator.setText("±");
            }
        });
        buttonDivide.setOnClickListener(view1 -> addAction(DIVISION));
        buttonMultiply.setOnClickListener(view1 -> addAction(MULTIPLICATION));
        buttonAdd.setOnClickListener(view1 -> addAction(ADDITION));
        buttonDeduct.setOnClickListener(view1 -> addAction(SUBTRACTION));
        // Clearing action after the calculation keeps the next operator from recomputing the
        // result.
        buttonResult.setOnClickListener(view1 -> {
            if (action != NO_ACTION) {
                setCalculation();
            }
            action = NO_ACTION;
        });

        buttonPoint.setOnClickListener(view1 -> {
            // A point is not appended straight after an operator. addNumber also rejects one on an
            // empty value.
            if (!isEndOperator()) {
                addNumber(".");
            }
        });
        button0.setOnClickListener(view1 -> addNumber("0"));
        button1.setOnClickListener(view1 -> addNumber("1"));
        button2.setOnClickListener(view1 -> addNumber("2"));
        button3.setOnClickListener(view1 -> addNumber("3"));
        button4.setOnClickListener(view1 -> addNumber("4"));
        button5.setOnClickListener(view1 -> addNumber("5"));
        button6.setOnClickListener(view1 -> addNumber("6"));
        button7.setOnClickListener(view1 -> addNumber("7"));
        button8.setOnClickListener(view1 -> addNumber("8"));
        button9.setOnClickListener(view1 -> addNumber("9"));

        buttonYes.setOnClickListener(view1 -> {
            // Only a pending operator triggers a calculation. Otherwise the shown text is returned
            // unchanged.
            if (action != NO_ACTION) {
                setCalculation();
            }

            // Notify the result to the caller fragment or activity
            updateListener.onUpdateResult(textResult.getText().toString());

            dismiss();
        });
        buttonNo.setOnClickListener(view1 -> {
            // Notify the result to the caller fragment or activity
            updateListener.onUpdateResult("");

            dismiss();
        });
    }

    /**
     * Get operator value
     * @param action value sets in action
     * @return mathematical operator
     */
    private String getOperator(int action) {
        // These symbols are appended to value and found again by indexOf, so they must match the
        // ones isEndOperator checks. Multiplication uses the letter x.
        switch (action) {
            case ADDITION:
                return "+";
            case SUBTRACTION:
                return "-";
            case MULTIPLICATION:
                return "x";
            case DIVISION:
                return "÷";
            default:
                return "";
        }
    }

    /**
     * Check if the last character is an operator
     * @return boolean result
     */
    private boolean isEndOperator() {
        boolean result = false;

        if (!value.isEmpty()) {
            int length = value.length();
            String lastChar = value.substring(length - 1, length);
            if (lastChar.equals("+") || lastChar.equals("-") ||
                lastChar.equals("x") || lastChar.equals("÷")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Get the first amount from the actual value
     * @return the amount on the left side of the operator, or the last result if there is none
     */
    private double getAmount1() {
        if (!value.isEmpty()) {
            // The first occurrence of the operator after the first character splits the
            // expression, e.g. "12+3" with ADDITION gives index 2 and the amount 12, and "-5-3"
            // with SUBTRACTION gives index 2 and -5. With NO_ACTION, whose operator is empty, the
            // index is 0: there is no left operand, so the last result is used.
            int index = value.indexOf(getOperator(action), action == NO_ACTION ? 0 : 1);

            if (index > 0) {
                return functions.strToDouble(value.substring(0, index));
            }
            Log.i(TAG, "getAmount1() > value: " + value + ", index: " + index);

            return result;
        } else {
            return 0;
        }
    }

    /**
     * Get the second amount from the actual value
     * @return the amount on the right side of the operator, or with nothing there the amount
     * that leaves the left one unchanged
     */
    private double getAmount2() {
        if (!value.isEmpty()) {
            int index = value.indexOf(getOperator(action), action == NO_ACTION ? 0 : 1);
            int length = value.length();

            if (index > 0 && length > index + 1) {
                // Everything after the operator is the right operand, e.g. "12+3" gives 3.
                return functions.strToDouble(value.substring(index + 1, length));
            }
            Log.i(TAG, "getAmount2() > value: " + value + ", index: " + index);
        }
        // "12x" or "12÷" keeps 12 rather than giving 0 or Infinity.
        return action == MULTIPLICATION || action == DIVISION ? 1 : 0;
    }

    /**
     * Set the operator
     * @param action operator on the middle of the value
     */
    private void addAction(int action) {
        // An operator cannot start the expression.
        if (!value.isEmpty()) {
            Log.i(TAG, "addAction() > this action: " + getOperator(action));

            // Calculate the pending operation first
            switch (this.action) {
                case ADDITION:
                case SUBTRACTION:
                case MULTIPLICATION:
                case DIVISION:
                    Log.i(TAG, "addAction() > last action: " + getOperator(this.action));

                    setCalculation();
                    break;
                default:
                    break;
            }

            this.action = action;
            value = value + getOperator(this.action);

            textResult.setText(value);
            textOperator.setText(getOperator(this.action));
        }
    }

    /**
     * Add a number at the end of the actual value
     * @param number to add on the actual value
     */
    private void addNumber(String number) {
        // A point cannot start a number; the display is only cleared. Digits typed after a
        // calculation are appended to the result text.
        if (value.isEmpty() && number.equals(".")) {
            textResult.setText("");
        } else {
            this.value += number;
            textResult.setText(value);
        }
    }

    /**
     * Make the calculation
     */
    private void setCalculation() {
        if (!value.isEmpty()) {
            amount1 = getAmount1();
            amount2 = getAmount2();

            // No case matches NO_ACTION, so result keeps its previous value. Division by zero
            // yields Infinity or NaN under double arithmetic, not an exception.
            switch (action) {
                case ADDITION:
                    result = amount1 + amount2;
                    break;
                case SUBTRACTION:
                    result = amount1 - amount2;
                    break;
                case MULTIPLICATION:
                    result = amount1 * amount2;
                    break;
                case DIVISION:
                    result = amount1 / amount2;
                    break;
            }

            Log.i(TAG, "setCalculation(): " + amount1 + " " + getOperator(action) + " "
                + amount2 + " = " + result);

            // value is replaced by the result so that further digits and operators continue from
            // it.
            this.value = functions.roundDouble(result);
            textResult.setText(value);
            textOperator.setText("=");
        }
    }

    /**
     * Clear all values
     */
    private void setClear() {
        Log.i(TAG, "setClear() > Clear all!");

        // result is reset too, so afterwards getAmount1 falls back to 0.
        action = NO_ACTION;
        amount1 = 0;
        amount2 = 0;
        result = 0;

        value = "";

        textResult.setText("");
        textOperator.setText("");
    }
}
