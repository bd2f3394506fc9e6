package com.calrerio.smart_analysis_lite.model;

import com.calrerio.smart_analysis_lite.fragments.ExperimentBlockFragment;

import java.util.ArrayList;

/**
 * Describes one analysis to run: its type label, the ordered experiment block fragments that make
 * it up, the extra info, and the colour channel to process.
 */
public class AnalysisDescriptor {
    /**
     * Oggetto di tipo ArrayList che contiene i riferimenti ai fragment locked/unlocked che servono
     * per costruire l'esperimento.
     */
    private ArrayList<ExperimentBlockFragment> analysisFragmentList = null;
    /**
     * Oggetto di tipo AnalysisAdditionalInfo in cui vengono salvate le informazioni relative
     * all'analisi
     */
    private AnalysisAdditionalInfo additionalInfo = null;

    //constants for channel processing
    public static int CHANNEL_RED = 0;
    /**
     * Channel indices follow red, green, blue order (0, 1, 2). These are public and non-final, so
     * any code can reassign them.
     */
    public static int CHANNEL_GREEN = 1;
    public static int CHANNEL_BLUE = 2;

    /**
     * Analysis type labels, compared by their exact text.
     */
    public static String ETANOLO_ANALYSIS = "Etanolo";
    public static String SO2_TOT_ANALYSIS = "SO2 Totale";
    public static String SO2_LIB_ANALYSIS = "SO2 Libera";
    public static String GLUCOSIO_ANALYSIS = "Glucosio";
    public static String ACIDO_ACETICO_ANALYSIS = "Acido Acetico";

    /**
     * Green is the default, but both constructors overwrite it with the value passed in.
     */
    private int processingChannel = CHANNEL_GREEN;

    /**
     * Stringa che descrive il tipo di analisi che si andrà ad eseguire.
     */
    private String type;

    /**
     * Costruttore
     * @param type (String) descrizione dell'aanalisi
     * @param additionalInfo (AnalysisAdditionalInfo) descrittore di informazioni aggiuntive
     * sull'analisi da eseguire
     */
    public AnalysisDescriptor(String type, AnalysisAdditionalInfo additionalInfo, int processingChannel){
        this.type = type;
        // Starts with an empty list, so addAnalysisFragment works straight away.
        analysisFragmentList = new ArrayList<ExperimentBlockFragment>();
        this.additionalInfo = additionalInfo;
        this.processingChannel = processingChannel;
    }

    public AnalysisDescriptor(String type, AnalysisAdditionalInfo additionalInfo,
                              ArrayList<ExperimentBlockFragment> fragmentList, int processingChannel){
        this.type = type;
        // The list passed in is stored by reference, not copied. If it is null,
        // addAnalysisFragment will throw NullPointerException.
        analysisFragmentList = fragmentList;
        this.additionalInfo = additionalInfo;
        this.processingChannel = processingChannel;
    }

    /**
     * Metodo che aggiunge un oggetto di tipo ExperimentBlockFragment alla lista di fragment
     * che compone un esperimento
     * @param expFragment (ExperimentBlockFragment) fragment da aggiungere all'esperimento
     * @return (true) se l'aggiunta ha avuto successo, (false) in caso contrario
     */
    public boolean addAnalysisFragment(ExperimentBlockFragment expFragment){
        // ArrayList.add always returns true, so false is never returned here.
        return analysisFragmentList.add(expFragment);
    }

    /**
     * Metodo che ritorna l'oggetto di tipo AnalysisAdditionalInfo impostato durante la
     * creazione dell'oggetto AnalysisDescriptor.
     * @return (AnalysisAdditionalInfo) riferimento all'oggetto di tipo AnalysisAdditionalInfo
     * impostato durante la creazione dell'oggetto AnalysisDescriptor
     */
    public AnalysisAdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Metodo che ritorna la lista di ExperimentBlockFragment legati all'analisi
     * @return (ArrayList) riferimento alla lista di oggetti di tipo ExperimentBlockFragment
     * legati all'analisi
     */
    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList() {
        // Returns the internal list itself, so changes made by the caller alter this descriptor.
        return analysisFragmentList;
    }

    /**
     * Metodo che ritorna l'indicazione del canale di processing per l'analisi
     * @return (int) canale di processing per l'analisi
     */
    public int getProcessingChannel(){
        return this.processingChannel;
    }

    /**
     * Metodo che ritorna il tipo di analisi impostato durante la creazione dell'oggetto
     * AnalysisDescriptor
     * @return (String) tipo di analisi impostato durante la creazione dell'oggetto AnalysisDescriptor
     */
    public String getType() {
        return type;
    }

    public void setAdditionalInfo(AnalysisAdditionalInfo additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setAnalysisFragmentList(ArrayList<ExperimentBlockFragment> analysisFragmentList) {
        this.analysisFragmentList = analysisFragmentList;
    }

    public void setProcessingChannel(int channel){
        this.processingChannel = channel;
    }

    public void setType(String type) {
        this.type = type;
    }
}
