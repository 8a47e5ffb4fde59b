/*
 * Wraps a list of SkillAuthObj, keeping the reference as passed, and carries no status fields.
 */
package com.mivavel.gf.model;

import java.util.List;

public class SkillAuthModel {
    private List<SkillAuthObj> skillAuthObjs;

    public SkillAuthModel(List<SkillAuthObj> skillAuthObjs) {
        this.skillAuthObjs = skillAuthObjs;
    }

    /**
     * The list stays null until setSkillAuthObjs is called.
     */
    public SkillAuthModel() {
    }

    public List<SkillAuthObj> getSkillAuthObjs() {
        return skillAuthObjs;
    }

    public void setSkillAuthObjs(List<SkillAuthObj> skillAuthObjs) {
        this.skillAuthObjs = skillAuthObjs;
    }
}
