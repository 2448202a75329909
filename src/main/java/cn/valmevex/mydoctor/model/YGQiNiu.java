package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** An upload slot: the key to store a file under and the token allowing it. */
public class YGQiNiu extends Entity {

    public String key;

    public String token;
}
