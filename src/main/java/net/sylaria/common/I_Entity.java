package net.sylaria.common;

import java.io.Serializable;

/**
 * 权限实体（用户、角色、机构）的公共接口：实体类型、标识符及属性对（{id, 类型标记}）。
 */
public interface I_Entity extends Serializable
{
    /**
     * 实体类型：1 用户，2 角色，99 混合实体
     */
    public int getEntityType();

    public String getIdentifier();

    /**
     * 属性对，每行为 {标识, 标记}，标记 "1" 用户，"2" 角色，"3" 机构
     */
    public String[][] getAttrPairs();
}
