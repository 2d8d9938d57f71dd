/*
 * Holds the local high score rows and keeps them sorted by score, highest first, renumbering the
 * ranks after each sort.
 */
package com.talvaria.game.highscore;

import java.io.Serializable;

public class ScoreTable implements Serializable {

	/**
	 * Kept by reference, so callers that passed this array see every change addRow and sortByScore
	 * make.
	 */
	private String[][] rows;
	/**
	 * Every cell in this column must parse as an int.
	 */
	private int scoreColumn = 2;
	
	public String[][] getRows() {
		return rows;
	}

	public void setRows(String[][] rows) {
		this.rows = rows;
	}

	/**
	 * Call after setRows
	 */
	public void addRow(String[] newRow)
	{
		// newRow holds the columns after the rank and may have at most rows[0].length - 1 entries;
		// ["Ann","500","DE"] becomes ["","Ann","500","DE"] and replaces the last row.
		String[] finalRow = new String[rows[0].length];
		finalRow[0] = "";
		for (int i=0;i<newRow.length;i++)
			{
				finalRow[i+1] = newRow[i];
			} 

		rows[(rows.length-1)] = finalRow;
		sortByScore();
	}

	/**
	 * Double-ended selection sort: each pass moves the largest score in [i, right) to i and the
	 * smallest to right - 1, then narrows both ends. Scores 3, 9, 1, 5 become 9, 3, 5, 1 after one
	 * pass and 9, 5, 3, 1 after two.
	 */
	public void sortByScore() {

		int scores[] = new int[rows.length];
		for (int i=0;i<rows.length;i++)
			{
				scores[i] = Integer.parseInt(rows[i][scoreColumn]);
			}
		
		int right = rows.length;
		int left = 0;
		int i,j,poss,posb,temp;
		String tmpString[];
				
		for (i=left;i<right;i++,right--)
		{		
			poss = i;
			posb = right - 1;		
		
			for (j=i;j<right;j++)
			{
				if (scores[j] < scores[posb])
					posb=j;
				if (scores[j] > scores[poss])
					poss=j;					
			}			
			if (poss > i)
				{
					temp = scores[i];
					tmpString = rows[i];
					scores[i] = scores[poss];
					rows[i] = rows[poss];				
					scores[poss] = temp;
					rows[poss] = tmpString;
					// the smallest entry was moved to poss by the swap above
					if (posb == i)
						posb = poss;
				}
			
			if ((posb < (right-1)) && (posb > i))
			{
				temp = scores[right-1];
				tmpString = rows[right-1];
				scores[right-1] = scores[posb];
				rows[right-1] = rows[posb];  				
				scores[posb] = temp;
				rows[posb] = tmpString;
			}
		}
		// Ranks are rewritten from 1 in the final order.
		for (i=0;i<rows.length;i++)
		{
			rows[i][0] = "" + (i+1);	
		}
	}
}
