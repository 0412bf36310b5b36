/*
 * Plain data holder for a label, a level starting at 1 and a partner number.
 */
package app.game;

public final class MenuItem {
  public String label;
  public int level = 1;
  public int partnerNumber; //序号
}
