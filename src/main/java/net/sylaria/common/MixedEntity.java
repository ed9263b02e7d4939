/*
 * Collects added I_Entity objects in an insertion-ordered list, and length reports how many have
 * been added; the entity type is fixed at 99.
 */
package net.sylaria.common;

import java.util.ArrayList;

public class MixedEntity
    extends A_Entity
    implements I_Entity, I_CommonConstant
{
  ArrayList entities = new ArrayList();

  public String[][] getAttrPairs()
  {
    return null;
  }

  public String getIdentifier()
  {
    return null;
  }

  public int getEntityType()
  {
    return 99;
  }

  public int length()
  {
    return entities.size();
  }

  public void addEntity(I_Entity entity)
  {
    entities.add(entity);
  }
}
