package cn.valmevex.mydoctor.framework;

/**
 * The single row a list shows while it has no data.
 */
public class PlaceHolderEntity extends Entity {

    public static final int TYPE = PlaceHolderEntity.class.getName().hashCode();

    public String title;

    public PlaceHolderEntity(String title) {
        this.title = title;
    }
}
