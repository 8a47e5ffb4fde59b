/*
 * Carries one skill for certification: the skill type code and the keys of its certificate images.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * One skill to certify: its type and the image keys of its uploaded certificates.
 */
public class SkillAuthObj {

    private int skillType;
    /**
     * The key list is kept by reference. It may be empty or null when nothing has been uploaded
     * yet.
     */
    private List<String> imageKeys;

    public SkillAuthObj(int skillType, List<String> imageKeys) {
        this.skillType = skillType;
        this.imageKeys = imageKeys;
    }

    public SkillAuthObj() {
    }

    public int getSkillType() {
        return skillType;
    }

    public void setSkillType(int skillType) {
        this.skillType = skillType;
    }

    public List<String> getImageKeys() {
        return imageKeys;
    }

    public void setImageKeys(List<String> imageKeys) {
        this.imageKeys = imageKeys;
    }
}
