/*
 * Holds the texts, image resource ids, cuvette capacities and quantities for one step of an
 * analysis in mutable fields with plain getters and setters. Three constructors fill different
 * subsets of fields and decide the zoom flag. The text-only and single-cuvette forms set the
 * second capacity and quantity to the string "-1" and the flag to false. The two-cuvette form
 * stores all four values and sets the flag to true. No value is checked or parsed, so capacities
 * and quantities stay exactly as the strings given.
 */
package com.calrerio.smart_analysis_lite.model;

/***
 * Custom data type for holding individual step information.
 * The image ids are resource ids.
 */
public class AnalysisStepDescriptor {
    private String analysys_title;
    private String step_title;

    private String step_description;
    private int img_step_resID;
    /**
     * Stays 0 when the four-argument constructor is used, since it takes no cuvette image.
     */
    private int img_cuvette_resID;

    //capacity main cuvette
    private String capacity_main;
    //capacity second cuvette
    private String capacity_second;

    //quantity main cuvette
    private String quantity_main;
    //quantity second cuvette
    private String quantity_second;

    //flag for the additional zoom feature
    private boolean addictionalZoomFlag;


    /**
     * Single-cuvette form: the second capacity and quantity get "-1" and the zoom flag is false,
     * whatever the main values are.
     */
    public AnalysisStepDescriptor(String analysys_title, String step_title, String step_description, int img_step_resID,
                                  int img_cuvette_resID, String capacity_main, String quantity_main) {
        this.analysys_title = analysys_title;
        this.step_title = step_title;
        this.step_description = step_description;
        this.img_step_resID = img_step_resID;
        this.img_cuvette_resID = img_cuvette_resID;
        this.capacity_main = capacity_main;
        this.capacity_second = "-1";
        this.quantity_main = quantity_main;
        this.quantity_second = "-1";
        this.addictionalZoomFlag = false;
    }

    /**
     * Two-cuvette form: parameters come as main capacity, main quantity, second capacity, second
     * quantity, which differs from the field order. The zoom flag is set to true without looking
     * at the second values, so passing "-1" here still yields true.
     */
    public AnalysisStepDescriptor(String analysys_title, String step_title, String step_description, int img_step_resID,
                                  int img_cuvette_resID, String capacity_main, String quantity_main,
                                  String capacity_second, String quantity_second) {
        this.analysys_title = analysys_title;
        this.step_title = step_title;
        this.step_description = step_description;
        this.img_step_resID = img_step_resID;
        this.img_cuvette_resID = img_cuvette_resID;
        this.capacity_main = capacity_main;
        this.capacity_second = capacity_second;
        this.quantity_main = quantity_main;
        this.quantity_second = quantity_second;
        this.addictionalZoomFlag = true;
    }


    /**
     * Text-and-image form: img_cuvette_resID stays 0 and capacity_main and quantity_main stay
     * null, while the second values still get "-1".
     */
    public AnalysisStepDescriptor(String analysys_title, String step_title, String step_description, int img_step_resID) {
        this.capacity_second = "-1";
        this.quantity_second = "-1";
        this.addictionalZoomFlag = false;
        this.analysys_title = analysys_title;
        this.step_title = step_title;
        this.step_description = step_description;
        this.img_step_resID = img_step_resID;

    }

    public String getAnalysys_title() {
        return analysys_title;
    }

    public String getCapacity_main() {
        return capacity_main;
    }

    public String getCapacity_second() {
        return capacity_second;
    }

    public int getImg_cuvette_resID() {
        return img_cuvette_resID;
    }

    public int getImg_step_resID() {
        return img_step_resID;
    }

    public String getQuantity_main() {
        return quantity_main;
    }

    public String getQuantity_second() {
        return quantity_second;
    }

    public String getStep_description() {
        return step_description;
    }

    public String getStep_title() {
        return step_title;
    }

    public void setAnalysys_title(String analysys_title) {
        this.analysys_title = analysys_title;
    }

    public boolean isAddictionalZoomFlag() {
        return addictionalZoomFlag;
    }

    /**
     * Changes the flag alone; the second capacity and quantity keep whatever they hold, so
     * afterwards the flag need not match the rule the constructors follow.
     */
    public void setAddictionalZoomFlag(boolean addictionalZoomFlag) {
        this.addictionalZoomFlag = addictionalZoomFlag;
    }

    public void setCapacity_main(String capacity_main) {
        this.capacity_main = capacity_main;
    }

    public void setCapacity_second(String capacity_second) {
        this.capacity_second = capacity_second;
    }

    public void setImg_cuvette_resID(int img_cuvette_resID) {
        this.img_cuvette_resID = img_cuvette_resID;
    }

    public void setImg_step_resID(int img_step_resID) {
        this.img_step_resID = img_step_resID;
    }

    public void setQuantity_main(String quantity_main) {
        this.quantity_main = quantity_main;
    }

    public void setQuantity_second(String quantity_second) {
        this.quantity_second = quantity_second;
    }

    public void setStep_description(String step_description) {
        this.step_description = step_description;
    }

    public void setStep_title(String step_title) {
        this.step_title = step_title;
    }
}
