/*
 * Holds one analysis history entry as a mutable bean: two constructors fill the scalar, text and
 * list fields in one call, and getter and setter pairs read or replace each field afterwards. The
 * constructor without an id leaves id at 0, so such a record gets an id only through setId.
 * internalId and subCategoryId start at -1, and analysisAdditionalInfo and analysisResultData
 * start at null; neither constructor touches them, so they change only through their setters. No
 * method here validates, parses or copies anything: JSON and other text is kept verbatim and lists
 * are kept by reference.
 */
package com.calrerio.smart_analysis_lite.model;

import java.util.ArrayList;

import app.analysis.SampleRecord;

/**
 * equals, hashCode and toString are not overridden, so two records holding identical values are
 * unequal under equals, hash by identity, and print in the default Object form.
 */
public class AnalysisHistoryRecordDescriptor {
    /**
     * Stays 0 when the first constructor is used; only the second constructor and setId write it.
     */
    private long id;
    /**
     * Kept as text with no parsing or format check, so its layout is whatever the caller passed,
     * and sorting by it is plain string order.
     */
    private String createdAt;
    private long userId;
    /**
     * Any int is accepted; no range or known-value check happens in this class.
     */
    private int analysisType;
    /**
     * The caller's list object itself is stored, so later edits to that list by anyone holding it
     * show up in this record; null is accepted.
     */
    private ArrayList<SampleRecord> stepResults;

    private String experimentName;
    /**
     * Stored as raw text and never parsed here, so malformed JSON is only noticed by whatever code
     * later reads it.
     */
    private String composerExperimentJson;
    private long composerExperimentId;
    private String currentAnalysisTypes;
    private float lambda;
    private String experimentMethodId;
    /**
     * A long field, although the second constructor accepts only an int for it and widens it.
     */
    private long diagnosticsId;
    private String locationDescription;
    /**
     * Stored exactly as given with no range check, so values outside -90..90 for latitude or
     * -180..180 for longitude are kept unchanged.
     */
    private double locationLat;
    private double locationLon;
    private String kitType;
    private String batch;
    private String ref;
    private String box;
    private String bestBefore;
    /**
     * The grade and the parameter text are stored independently; nothing checks that the
     * parameters match the grade or the version.
     */
    private int calibrationFunctionGrade;
    private String calibrationFunctionParameters;
    private String measureUnit;
    /**
     * The two thresholds are not compared, so lower 5.0 with upper 2.0 is stored as is.
     */
    private float lowerThreshold;
    private float upperThreshold;
    /**
     * An int, not a boolean, and not limited to 0 or 1 here; any value the caller passes is kept.
     */
    private int analysisIsOver;
    private String filesFolder;
    private String analysisStepsStateForBackup;
    private String analysisNameProvidedByTheUser;

    private String numericalAnalysisJson;
    private String qrCodeContent;
    private String cloudResultId;
    private String finalResults;
    /**
     * Both kinetics values are plain longs with no unit enforced and no check that the interval is
     * not larger than the total duration.
     */
    private long kineticsAnalysisTimeInterval;
    private long kineticsAnalysisTotalDuration;
    /**
     * Every col field is a String, including volume, quantity, year and filling date, so numeric
     * or date-like values stay text and need converting by the reader.
     */
    private String colExecution;
    private String colFormat;
    private String colContainerName;
    private String colContainerKind;
    private String colContainerVolume;
    private String colContainerMaterial;
    private String colContainerFillingDate;
    private String colContentState;
    private String colContentColor;
    private String colContentKind;
    private String colContentVariety;
    private String colContentQuantity;
    private String colContentYear;
    private String colVineyard;
    private String colDepartment;
    private String colFarm;
    private String colWarehouse;
    private int calibrationFunctionVersion;
    private String idInDatabaseBackupMicroservice;
    /**
     * Elements are typed only as Object, so readers must cast each one, and a wrong cast fails
     * only at that point.
     */
    private ArrayList<Object> freeSo2UsResults;
    /**
     * An int, like analysisIsOver, with no limit on the values it may hold.
     */
    private int updateResultInDatabaseBackupMicroservice;
    private String smartRingTestQR;

    /**
     * -1 until setInternalId runs; neither constructor assigns it.
     */
    private int internalId = -1;
    /**
     * Same -1 starting value as internalId, changed only by setSubCategoryId.
     */
    private int subCategoryId = -1;
    /**
     * Null unless setAnalysisAdditionalInfo is called, so readers must handle a missing value.
     */
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    /**
     * Null until setAnalysisResultData is called; neither constructor builds one.
     */
    private AnalysisResultData analysisResultData = null;


    /**
     * Builds a record without an id, so getId returns 0 until setId is called. Arguments are
     * purely positional and many neighbouring parameters share the type String, so swapping two of
     * them still compiles and silently stores values in the wrong fields. Note that
     * freeSo2UsResults comes before idInDatabaseBackupMicroservice in this parameter list, which
     * is the reverse of the field declaration order.
     */
    public AnalysisHistoryRecordDescriptor(String createdAt, long userId, int analysisType, ArrayList<SampleRecord> stepResults, String experimentName, String composerExperimentJson, long composerExperimentId, String currentAnalysisTypes, float lambda, String experimentMethodId, long diagnosticsId, String locationDescription, double locationLat, double locationLon, String kitType, String batch, String ref, String box, String bestBefore, int calibrationFunctionGrade, String calibrationFunctionParameters, String measureUnit, float lowerThreshold, float upperThreshold, int analysisIsOver, String filesFolder, String analysisStepsStateForBackup, String analysisNameProvidedByTheUser, String numericalAnalysisJson, String qrCodeContent, String cloudResultId, String finalResults, long kineticsAnalysisTimeInterval, long kineticsAnalysisTotalDuration, String colExecution, String colFormat, String colContainerName, String colContainerKind, String colContainerVolume, String colContainerMaterial, String colContainerFillingDate, String colContentState, String colContentColor, String colContentKind, String colContentVariety, String colContentQuantity, String colContentYear, String colVineyard, String colDepartment, String colFarm, String colWarehouse, int calibrationFunctionVersion, ArrayList<Object> freeSo2UsResults, String idInDatabaseBackupMicroservice, int updateResultInDatabaseBackupMicroservice, String smartRingTestQR) {
        this.createdAt = createdAt;
        this.userId = userId;
        this.analysisType = analysisType;
        // Keeps the caller's list reference, so the caller and this record share one list from
        // here on.
        this.stepResults = stepResults;
        this.experimentName = experimentName;
        this.composerExperimentJson = composerExperimentJson;
        this.composerExperimentId = composerExperimentId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.lambda = lambda;
        this.experimentMethodId = experimentMethodId;
        this.diagnosticsId = diagnosticsId;
        this.locationDescription = locationDescription;
        this.locationLat = locationLat;
        this.locationLon = locationLon;
        this.kitType = kitType;
        this.batch = batch;
        this.ref = ref;
        this.box = box;
        this.bestBefore = bestBefore;
        this.calibrationFunctionGrade = calibrationFunctionGrade;
        this.calibrationFunctionParameters = calibrationFunctionParameters;
        this.measureUnit = measureUnit;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.analysisIsOver = analysisIsOver;
        this.filesFolder = filesFolder;
        this.analysisStepsStateForBackup = analysisStepsStateForBackup;
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
        this.numericalAnalysisJson = numericalAnalysisJson;
        this.qrCodeContent = qrCodeContent;
        this.cloudResultId = cloudResultId;
        this.finalResults = finalResults;
        this.kineticsAnalysisTimeInterval = kineticsAnalysisTimeInterval;
        this.kineticsAnalysisTotalDuration = kineticsAnalysisTotalDuration;
        this.colExecution = colExecution;
        this.colFormat = colFormat;
        this.colContainerName = colContainerName;
        this.colContainerKind = colContainerKind;
        this.colContainerVolume = colContainerVolume;
        this.colContainerMaterial = colContainerMaterial;
        this.colContainerFillingDate = colContainerFillingDate;
        this.colContentState = colContentState;
        this.colContentColor = colContentColor;
        this.colContentKind = colContentKind;
        this.colContentVariety = colContentVariety;
        this.colContentQuantity = colContentQuantity;
        this.colContentYear = colContentYear;
        this.colVineyard = colVineyard;
        this.colDepartment = colDepartment;
        this.colFarm = colFarm;
        this.colWarehouse = colWarehouse;
        this.calibrationFunctionVersion = calibrationFunctionVersion;
        // Assignment is by name, so the differing parameter order for these two fields has no
        // effect on which field gets which value.
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
        this.freeSo2UsResults = freeSo2UsResults;
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
        this.smartRingTestQR = smartRingTestQR;
    }


    /**
     * Differs from the other constructor in three ways: it takes an id, its leading parameters run
     * id, userId, analysisType, createdAt instead of createdAt, userId, analysisType, and
     * diagnosticsId is an int. Because the first parameter is long here and String there, overload
     * resolution picks the constructor from that first argument alone.
     */
    public AnalysisHistoryRecordDescriptor(long id, long userId, int analysisType, String createdAt, ArrayList<SampleRecord> stepResults, String experimentName, String composerExperimentJson, long composerExperimentId, String currentAnalysisTypes, float lambda, String experimentMethodId, int diagnosticsId, String locationDescription, double locationLat, double locationLon, String kitType, String batch, String ref, String box, String bestBefore, int calibrationFunctionGrade, String calibrationFunctionParameters, String measureUnit, float lowerThreshold, float upperThreshold, int analysisIsOver, String filesFolder, String analysisStepsStateForBackup, String analysisNameProvidedByTheUser, String numericalAnalysisJson, String qrCodeContent, String cloudResultId, String finalResults, long kineticsAnalysisTimeInterval, long kineticsAnalysisTotalDuration, String colExecution, String colFormat, String colContainerName, String colContainerKind, String colContainerVolume, String colContainerMaterial, String colContainerFillingDate, String colContentState, String colContentColor, String colContentKind, String colContentVariety, String colContentQuantity, String colContentYear, String colVineyard, String colDepartment, String colFarm, String colWarehouse, int calibrationFunctionVersion, ArrayList<Object> freeSo2UsResults, String idInDatabaseBackupMicroservice, int updateResultInDatabaseBackupMicroservice, String smartRingTestQR) {
        this.id = id;
        this.createdAt = createdAt;
        this.userId = userId;
        this.analysisType = analysisType;
        this.stepResults = stepResults;
        this.experimentName = experimentName;
        this.composerExperimentJson = composerExperimentJson;
        this.composerExperimentId = composerExperimentId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.lambda = lambda;
        this.experimentMethodId = experimentMethodId;
        // The int parameter widens to the long field, for example 42 becomes 42L; a diagnostics id
        // above Integer.MAX_VALUE cannot be passed through this constructor and must be set with
        // setDiagnosticsId.
        this.diagnosticsId = diagnosticsId;
        this.locationDescription = locationDescription;
        this.locationLat = locationLat;
        this.locationLon = locationLon;
        this.kitType = kitType;
        this.batch = batch;
        this.ref = ref;
        this.box = box;
        this.bestBefore = bestBefore;
        this.calibrationFunctionGrade = calibrationFunctionGrade;
        this.calibrationFunctionParameters = calibrationFunctionParameters;
        this.measureUnit = measureUnit;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.analysisIsOver = analysisIsOver;
        this.filesFolder = filesFolder;
        this.analysisStepsStateForBackup = analysisStepsStateForBackup;
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
        this.numericalAnalysisJson = numericalAnalysisJson;
        this.qrCodeContent = qrCodeContent;
        this.cloudResultId = cloudResultId;
        this.finalResults = finalResults;
        this.kineticsAnalysisTimeInterval = kineticsAnalysisTimeInterval;
        this.kineticsAnalysisTotalDuration = kineticsAnalysisTotalDuration;
        this.colExecution = colExecution;
        this.colFormat = colFormat;
        this.colContainerName = colContainerName;
        this.colContainerKind = colContainerKind;
        this.colContainerVolume = colContainerVolume;
        this.colContainerMaterial = colContainerMaterial;
        this.colContainerFillingDate = colContainerFillingDate;
        this.colContentState = colContentState;
        this.colContentColor = colContentColor;
        this.colContentKind = colContentKind;
        this.colContentVariety = colContentVariety;
        this.colContentQuantity = colContentQuantity;
        this.colContentYear = colContentYear;
        this.colVineyard = colVineyard;
        this.colDepartment = colDepartment;
        this.colFarm = colFarm;
        this.colWarehouse = colWarehouse;
        this.calibrationFunctionVersion = calibrationFunctionVersion;
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
        this.freeSo2UsResults = freeSo2UsResults;
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
        this.smartRingTestQR = smartRingTestQR;
    }


    /**
     * Returns null for any record whose setter has not been called, since no constructor sets this
     * field.
     */
    public AnalysisAdditionalInfo getAnalysisAdditionalInfo() {
        return analysisAdditionalInfo;
    }

    public int getAnalysisIsOver() {
        return analysisIsOver;
    }

    public String getAnalysisNameProvidedByTheUser() {
        return analysisNameProvidedByTheUser;
    }

    /**
     * Returns the held instance itself, so calling addDataToMap on the result changes this
     * record's data; null until the setter runs.
     */
    public AnalysisResultData getAnalysisResultData() {
        return analysisResultData;
    }

    public String getAnalysisStepsStateForBackup() {
        return analysisStepsStateForBackup;
    }

    public int getAnalysisType() {
        return analysisType;
    }

    public String getBatch() {
        return batch;
    }

    public String getBestBefore() {
        return bestBefore;
    }

    public String getBox() {
        return box;
    }

    public int getCalibrationFunctionGrade() {
        return calibrationFunctionGrade;
    }

    public String getCalibrationFunctionParameters() {
        return calibrationFunctionParameters;
    }

    public int getCalibrationFunctionVersion() {
        return calibrationFunctionVersion;
    }

    public String getCloudResultId() {
        return cloudResultId;
    }

    public String getColContainerFillingDate() {
        return colContainerFillingDate;
    }

    public String getColContainerKind() {
        return colContainerKind;
    }

    public String getColContainerMaterial() {
        return colContainerMaterial;
    }

    public String getColContainerName() {
        return colContainerName;
    }

    public String getColContainerVolume() {
        return colContainerVolume;
    }

    public String getColContentColor() {
        return colContentColor;
    }

    public String getColContentKind() {
        return colContentKind;
    }

    public String getColContentQuantity() {
        return colContentQuantity;
    }

    public String getColContentState() {
        return colContentState;
    }

    public String getColContentVariety() {
        return colContentVariety;
    }

    public String getColContentYear() {
        return colContentYear;
    }

    public String getColDepartment() {
        return colDepartment;
    }

    public String getColExecution() {
        return colExecution;
    }

    public String getColFarm() {
        return colFarm;
    }

    public String getColFormat() {
        return colFormat;
    }

    public String getColVineyard() {
        return colVineyard;
    }

    public String getColWarehouse() {
        return colWarehouse;
    }

    public long getComposerExperimentId() {
        return composerExperimentId;
    }

    public String getComposerExperimentJson() {
        return composerExperimentJson;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    /**
     * Returns the long field even for records built through the int-parameter constructor, where
     * it always fits in an int.
     */
    public long getDiagnosticsId() {
        return diagnosticsId;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getFilesFolder() {
        return filesFolder;
    }

    public String getFinalResults() {
        return finalResults;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through the result change this
     * record.
     */
    public ArrayList<Object> getFreeSo2UsResults() {
        return freeSo2UsResults;
    }

    /**
     * Returns 0 for records made by the id-less constructor until setId is called.
     */
    public long getId() {
        return this.id;
    }

    public String getIdInDatabaseBackupMicroservice() {
        return idInDatabaseBackupMicroservice;
    }

    /**
     * -1 unless setInternalId was called.
     */
    public int getInternalId() {
        return internalId;
    }

    public long getKineticsAnalysisTimeInterval() {
        return kineticsAnalysisTimeInterval;
    }

    public long getKineticsAnalysisTotalDuration() {
        return kineticsAnalysisTotalDuration;
    }

    public String getKitType() {
        return kitType;
    }

    public float getLambda() {
        return lambda;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public float getLowerThreshold() {
        return lowerThreshold;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public String getNumericalAnalysisJson() {
        return numericalAnalysisJson;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public String getRef() {
        return ref;
    }

    public String getSmartRingTestQR() {
        return smartRingTestQR;
    }

    /**
     * Returns the live list; adding or removing steps through it edits this record directly.
     */
    public ArrayList<SampleRecord> getStepResults() {
        return stepResults;
    }

    /**
     * -1 unless setSubCategoryId was called.
     */
    public int getSubCategoryId() {
        return subCategoryId;
    }

    public int getUpdateResultInDatabaseBackupMicroservice() {
        return updateResultInDatabaseBackupMicroservice;
    }

    public float getUpperThreshold() {
        return upperThreshold;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * No null check; passing null puts the field back to its starting value.
     */
    public void setAnalysisAdditionalInfo(AnalysisAdditionalInfo analysisAdditionalInfo) {
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    public void setAnalysisIsOver(int analysisIsOver) {
        this.analysisIsOver = analysisIsOver;
    }

    public void setAnalysisNameProvidedByTheUser(String analysisNameProvidedByTheUser) {
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
    }

    /**
     * Stores the given object by reference, so later changes to its map are seen through
     * getAnalysisResultData.
     */
    public void setAnalysisResultData(AnalysisResultData analysisResultData) {
        this.analysisResultData = analysisResultData;
    }

    public void setAnalysisStepsStateForBackup(String analysisStepsStateForBackup) {
        this.analysisStepsStateForBackup = analysisStepsStateForBackup;
    }

    public void setAnalysisType(int analysisType) {
        this.analysisType = analysisType;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setBestBefore(String bestBefore) {
        this.bestBefore = bestBefore;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public void setCalibrationFunctionGrade(int calibrationFunctionGrade) {
        this.calibrationFunctionGrade = calibrationFunctionGrade;
    }

    public void setCalibrationFunctionParameters(String calibrationFunctionParameters) {
        this.calibrationFunctionParameters = calibrationFunctionParameters;
    }

    public void setCalibrationFunctionVersion(int calibrationFunctionVersion) {
        this.calibrationFunctionVersion = calibrationFunctionVersion;
    }

    public void setCloudResultId(String cloudResultId) {
        this.cloudResultId = cloudResultId;
    }

    public void setColContainerFillingDate(String colContainerFillingDate) {
        this.colContainerFillingDate = colContainerFillingDate;
    }

    public void setColContainerKind(String colContainerKind) {
        this.colContainerKind = colContainerKind;
    }

    public void setColContainerMaterial(String colContainerMaterial) {
        this.colContainerMaterial = colContainerMaterial;
    }

    public void setColContainerName(String colContainerName) {
        this.colContainerName = colContainerName;
    }

    public void setColContainerVolume(String colContainerVolume) {
        this.colContainerVolume = colContainerVolume;
    }

    public void setColContentColor(String colContentColor) {
        this.colContentColor = colContentColor;
    }

    public void setColContentKind(String colContentKind) {
        this.colContentKind = colContentKind;
    }

    public void setColContentQuantity(String colContentQuantity) {
        this.colContentQuantity = colContentQuantity;
    }

    public void setColContentState(String colContentState) {
        this.colContentState = colContentState;
    }

    public void setColContentVariety(String colContentVariety) {
        this.colContentVariety = colContentVariety;
    }

    public void setColContentYear(String colContentYear) {
        this.colContentYear = colContentYear;
    }

    public void setColDepartment(String colDepartment) {
        this.colDepartment = colDepartment;
    }

    public void setColExecution(String colExecution) {
        this.colExecution = colExecution;
    }

    public void setColFarm(String colFarm) {
        this.colFarm = colFarm;
    }

    public void setColFormat(String colFormat) {
        this.colFormat = colFormat;
    }

    public void setColVineyard(String colVineyard) {
        this.colVineyard = colVineyard;
    }

    public void setColWarehouse(String colWarehouse) {
        this.colWarehouse = colWarehouse;
    }

    public void setComposerExperimentId(long composerExperimentId) {
        this.composerExperimentId = composerExperimentId;
    }

    public void setComposerExperimentJson(String composerExperimentJson) {
        this.composerExperimentJson = composerExperimentJson;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrentAnalysisTypes(String currentAnalysisTypes) {
        this.currentAnalysisTypes = currentAnalysisTypes;
    }

    /**
     * Accepts the full long range, unlike the int parameter of the second constructor.
     */
    public void setDiagnosticsId(long diagnosticsId) {
        this.diagnosticsId = diagnosticsId;
    }

    public void setExperimentMethodId(String experimentMethodId) {
        this.experimentMethodId = experimentMethodId;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setFilesFolder(String filesFolder) {
        this.filesFolder = filesFolder;
    }

    public void setFinalResults(String finalResults) {
        this.finalResults = finalResults;
    }

    /**
     * Swaps in a new list reference; the previously held list is left unchanged and is no longer
     * linked to this record.
     */
    public void setFreeSo2UsResults(ArrayList<Object> freeSo2UsResults) {
        this.freeSo2UsResults = freeSo2UsResults;
    }

    /**
     * For example, a record built without an id returns 0 from getId, and after setId(17) it
     * returns 17.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setIdInDatabaseBackupMicroservice(String idInDatabaseBackupMicroservice) {
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
    }

    /**
     * Passing -1 makes the record look exactly like one whose internal id was never set.
     */
    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public void setKineticsAnalysisTimeInterval(long kineticsAnalysisTimeInterval) {
        this.kineticsAnalysisTimeInterval = kineticsAnalysisTimeInterval;
    }

    public void setKineticsAnalysisTotalDuration(long kineticsAnalysisTotalDuration) {
        this.kineticsAnalysisTotalDuration = kineticsAnalysisTotalDuration;
    }

    public void setKitType(String kitType) {
        this.kitType = kitType;
    }

    public void setLambda(float lambda) {
        this.lambda = lambda;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    /**
     * Set independently of setUpperThreshold with no ordering check, so callers must keep lower
     * and upper consistent themselves.
     */
    public void setLowerThreshold(float lowerThreshold) {
        this.lowerThreshold = lowerThreshold;
    }

    public void setMeasureUnit(String measureUnit) {
        this.measureUnit = measureUnit;
    }

    public void setNumericalAnalysisJson(String numericalAnalysisJson) {
        this.numericalAnalysisJson = numericalAnalysisJson;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setSmartRingTestQR(String smartRingTestQR) {
        this.smartRingTestQR = smartRingTestQR;
    }

    /**
     * Replaces the list reference; null is accepted and then returned as is by getStepResults.
     */
    public void setStepResults(ArrayList<SampleRecord> stepResults) {
        this.stepResults = stepResults;
    }

    public void setSubCategoryId(int subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public void setUpdateResultInDatabaseBackupMicroservice(int updateResultInDatabaseBackupMicroservice) {
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
    }

    /**
     * No comparison with lowerThreshold is made when this changes.
     */
    public void setUpperThreshold(float upperThreshold) {
        this.upperThreshold = upperThreshold;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
