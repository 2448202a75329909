package cn.valmevex.mydoctor.framework;

/**
 * The load-more row at the end of a list.
 */
public class LoadMoreEntity extends Entity {

    public static final int TYPE = LoadMoreEntity.class.getName().hashCode();
}
