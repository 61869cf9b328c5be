/*
 * Keeps one report line in two shapes. The five-argument constructor fills income, expense and
 * detail; the three-argument one fills a single amount. Fields the chosen constructor skips stay 0
 * or "".
 */
package mic.app.gastosdiarios.models;

/**
 * A numbered row of an exported report: concept with income, expense and detail, or concept
 * with one amount.
 */
public class ModelExport {
    private final int number;
    private final String concept;
    private double income;
    private double expense;
    private double amount;
    /**
     * Starts as "" so a one-amount row returns an empty detail instead of null.
     */
    private String detail = "";

    public ModelExport(int number, String concept, double income, double expense, String detail) {
        this.number = number;
        this.concept = concept;
        this.income = income;
        this.expense = expense;
        this.detail = detail;
    }

    /**
     * income and expense stay 0 here, and detail stays "".
     */
    public ModelExport(int number, String concept, double amount) {
        this.number = number;
        this.concept = concept;
        this.amount = amount;
    }

    public int getNumber() {
        return number;
    }

    public String getConcept() {
        return concept;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getAmount() {
        return amount;
    }

    public String getDetail() {
        return detail;
    }
}
