package net.sylaria.common;

/**
 * 权限实体的抽象基类（角色、机构、混合实体由此扩展）。
 */
public abstract class A_Entity implements I_Entity
{
}
