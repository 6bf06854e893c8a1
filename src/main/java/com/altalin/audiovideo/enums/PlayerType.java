/*
 * Names the two player kinds, local and streaming, as enum constants.
 */
package com.altalin.audiovideo.enums;

public enum PlayerType {
  LOCAL,
  STREAMING
}
