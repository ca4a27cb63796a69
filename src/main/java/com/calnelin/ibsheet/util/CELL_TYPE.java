/*
 * Categories into which a sheet column's record type and format are sorted.
 */
package com.calnelin.ibsheet.util;

public enum CELL_TYPE {
	INT, FLOAT, DATE, TEXT, OTHER, GENERAL, IMAGE, COMBO, CHECK, FORMULA
}
