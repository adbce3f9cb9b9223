/**
 * Provides whole-degree trigonometry, scaled by LENGTH, for integer screen coordinates. sin and
 * cos fold any angle into a quarter turn and read the 91-entry table. getX and getY interpolate on
 * a segment and return ERROR outside it. getDistance returns a squared distance, which getAngle
 * reuses to match table entries without taking a square root. root is a rounded integer square
 * root.
 */
class Maths {
	public static final int LENGTH = 10000;
	public static final int ERROR = -9999;
	private static final int[] sinVal = {0,175,349,523,698,872,1045,1219,1392,1564,1736,1908,2079,2250,2419,2588,2756,2924,3090,3256,3420,3584,3746,3907,4067,4226,4384,4540,4695,4848,5000,5150,5299,5446,5592,5736,5878,6018,6157,6293,6428,6561,6691,6820,6947,7071,7193,7314,7431,7547,7660,7771,7880,7986,8090,8192,8290,8387,8480,8572,8660,8746,8829,8910,8988,9063,9135,9205,9272,9336,9397,9455,9511,9563,9613,9659,9703,9744,9781,9816,9848,9877,9903,9925,9945,9962,9976,9986,9994,9998,10000};

	/**
	 * Folds the angle by symmetry, e.g. 200 returns -sinVal[20].
	 */
	public static int sin(int nAngle){
		if(nAngle>=360)
			nAngle = nAngle%360;
		if(nAngle<0)
			nAngle = 360+nAngle%360;
		if(nAngle<=90)
			return sinVal[nAngle];
		if(nAngle<=180)
			return sinVal[180-nAngle];
		if(nAngle<=270)
			return -1*sinVal[nAngle-180];

		return -1*sinVal[360-nAngle];
	}

	public static int cos(int nAngle){
		// Uses cos(a) = sin(a + 90), so it inherits the wrapping done in sin.
		return sin(nAngle+90);
	}

	public static int getY(int nPosX1, int nPosY1, int nPosX2, int nPosY2, int nPosX){
		if(nPosX1==nPosX2)
			if(nPosX1==nPosX)
				return nPosY1;
			else
				return ERROR;
		// The X value must lie strictly between the endpoints. Example: segment (0,0)-(10,20) at x
		// 5 gives 5*20/10 + 0 = 10.
		if( ((nPosX2>nPosX1) && (nPosX>nPosX1) && (nPosX<nPosX2)) || ((nPosX1>nPosX2) && (nPosX>nPosX2) && (nPosX<nPosX1)))
			return (nPosX-nPosX1)*(nPosY2-nPosY1)/(nPosX2-nPosX1)+nPosY1;
		else
			return ERROR;
	}

	public static int getX(int nPosX1, int nPosY1, int nPosX2, int nPosY2, int nPosY){
		if(nPosY1==nPosY2)
			if(nPosY1==nPosY)
				return nPosX1;
			else
				return ERROR;
		// The same strict-between rule as getY, applied to Y.
		if( ((nPosY2>nPosY1) && (nPosY>nPosY1) && (nPosY<nPosY2)) || ((nPosY1>nPosY2) && (nPosY>nPosY2) && (nPosY<nPosY1)))
			return (nPosY-nPosY1)*(nPosX2-nPosX1)/(nPosY2-nPosY1)+nPosX1;
		else
			return ERROR;
	}

	public static int getDistance(int nPosX1, int nPosY1, int nPosX2, int nPosY2){
		return ( (nPosX1-nPosX2) * (nPosX1-nPosX2) + (nPosY1-nPosY2) * (nPosY1-nPosY2) );
	}

	public static int getAngle(int nPosX1, int nPosY1, int nPosX2, int nPosY2){
		int nDiffAngle = 0;
		int nDiff;
		int nMinDiff;
		int nSinVal;

		if(getDistance(nPosX1, nPosY1, nPosX2, nPosY2)==0)
			return 0;

		// Squared sine scaled by LENGTH is dy*dy*LENGTH/dist; the long multiply keeps LENGTH*dy*dy
		// from overflowing int.
		nSinVal = (int)((long)LENGTH*(nPosY1-nPosY2)*(nPosY1-nPosY2)/getDistance(nPosX1, nPosY1, nPosX2, nPosY2));
		// Picks the table angle whose squared sine is nearest, starting from index 0.
		nMinDiff = Math.abs(sinVal[0]*sinVal[0]/LENGTH -  nSinVal);
		for(int i=1;i<=90;i++){
			nDiff = Math.abs(sinVal[i]*sinVal[i]/LENGTH -  nSinVal);
			if(nMinDiff> nDiff){
				nMinDiff = nDiff;
				nDiffAngle = i;
			}
		}
		// Places the 0..90 result in its quadrant, e.g. dx < 0 and dy >= 0 give 180 - angle.
		if(nPosX2>=nPosX1 && nPosY2>=nPosY1)
			return nDiffAngle;
		else if(nPosX2<nPosX1 && nPosY2>=nPosY1)
			return 180-nDiffAngle;
		else if(nPosX2<nPosX1 && nPosY2<nPosY1)
			return 180+nDiffAngle;
		else
			return 360-nDiffAngle;
	}

	/**
	 * Counts i up from 0 and rounds to the nearest integer, e.g. 6 gives 2 because 6 <= 4+2, and 7
	 * gives 3.
	 */
	public static int root(int n){
		int i=0;
		int x=0;
		while(true){
			if(n==i*i){
				x=i;
				break;
			}
			else if(n>i*i && n<(i*i+2*i+1)){
				if(n<=(i*i+i))
					x=i;
				else
					x=i+1;
				break;
			}
			else
				i++;
		}
		return x;
	}

}
