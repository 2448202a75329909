package cn.valmevex.mydoctor.utils.tools;

import java.util.ArrayList;
import java.util.List;

/** The pictures of one album folder. */
public class ImageBucket {
    public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
