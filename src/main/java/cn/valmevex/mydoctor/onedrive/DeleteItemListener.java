/*
 * Told once per item delete whether the drive removed it.
 */
package cn.valmevex.mydoctor.onedrive;

public interface DeleteItemListener {
    void deleteSuccess();

    void deleteFail();
}
