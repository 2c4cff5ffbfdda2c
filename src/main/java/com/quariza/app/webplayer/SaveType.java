package com.quariza.app.webplayer;

/**
 * 参数的数据类型
 *  分别表示字符串、整型 、布尔、单精度浮点，长整型
 *
 */
public enum SaveType {
  
  /**
   * Kinds of stored setting value; reordering changes each constant's ordinal.
   */
  STRTXT,INTTXT,BOOLTXT,FLOATTXT,LONGTXT;
}
