package cn.valmevex.mydoctor.utils.tools;

/**
 * One picture cell of a medical record: its path, its state (uploadType 99-105, see
 * MedicalRecordAdapter) and the upload progress in percent.
 */
public class MedicalRecordItem {
    public String imagePath;
    public int uploadType;
    public int progress;
}
