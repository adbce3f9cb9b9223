/**
 * Simulates one ball on integer coordinates. setMove fixes a speed and heading and builds a
 * straight route segment from the current point. Each move() call then advances a few pixels along
 * that segment and subtracts the weight from the speed, so a ball with weight 0 never moves.
 * collide() checks whether another ball is close and roughly ahead, then gives both balls new
 * speeds and headings through setMove. successAttack counts hits and raises the weight.
 */
class Ball{
	public static final int BALL_SIZE = 11; // ball size
	/**
	 * With BALL_SIZE 11 this is (11-1)/2 = 5.
	 */
	public static final int BALL_HSIZE = (BALL_SIZE-1)/2;
	/**
	 * Compared against Maths.getDistance, which returns a squared distance, so centres 11 pixels
	 * apart or closer collide.
	 */
	public static final int BALL_DISTANCE = BALL_SIZE*BALL_SIZE; // squared distance for collide detect
	public static final int LIMIT_ROUTE = 150;

	public int nX;
	public int nY;
	public int nPrevX;
	public int nPrevY;
	public int nWeight;
	public int nExp;
	public int nV;
	public int nAngle;

	public int nRouteX1;
	public int nRouteY1;
	public int nRouteX2;
	public int nRouteY2;
	public int nDiffV;

	public int nImgState;

	public int nType;

	public void init(){
		nX = 0;
		nY = 0;
		nPrevX = 0;
		nPrevY = 0;
		nV = 0;
		nAngle = 0;
		// record
		nExp = 0;
		//**** image state
		nImgState = 0;
	}

	public void set(int x, int y, int weight){
		setLocate(x, y);
		nWeight = weight;
	}

	public void setLocate(int x, int y){
		nPrevX = nX;
		nPrevY = nY;
		nX = x;
		nY = y;
	}

	public void setMove(int v, int angle){
		nV = v;
		nAngle = angle;

		// Wraps the heading into range, e.g. 720 becomes 0 and -30 becomes 360 + (-30) = 330.
		if(nAngle>=360)
			nAngle = nAngle%360;
		else if(nAngle<0)
			nAngle = 360+nAngle%360;
		nRouteX1 = nX;
		nRouteY1 = nY;
		// Maths.cos and sin are scaled by LENGTH, so the product is divided back down; at angle 0
		// the end point is (nX+150, nY).
		nRouteX2 = nX+((Maths.cos(nAngle)*LIMIT_ROUTE)/Maths.LENGTH);
		nRouteY2 = nY+((Maths.sin(nAngle)*LIMIT_ROUTE)/Maths.LENGTH);

		setDiffV();
	}

	/**
	 * Maps speed to pixels moved per step, e.g. nV 20 falls in the 16..35 band and gives 3.
	 */
	public void setDiffV(){
		if(nV<=10)
			nDiffV=1;
		else if(nV<=15)
			nDiffV=2;
		else if(nV<=35)
			nDiffV=3;
		else if(nV<=70)
			nDiffV=4;
		else if(nV<=90)
			nDiffV=5;
		else
			nDiffV=6;
	}

	// step1 : move
	public boolean move(){
		if (!isMove())
			return false;

		nPrevX = nX;
		nPrevY = nY;

		// Headings in the open ranges 45..135 and 225..315 are steep, so Y steps by nDiffV and X
		// is solved from the route line; flatter headings step X instead.
		if(nAngle>45 && nAngle<315 && !(nAngle>=135 && nAngle<=225)){
			nY = (nRouteY2>nY)?nY+nDiffV:nY-nDiffV;
			nX = Maths.getX(nRouteX1,nRouteY1,nRouteX2,nRouteY2,nY);
			
		}
		else{
			nX = (nRouteX2>nX)?nX+nDiffV:nX-nDiffV;
			nY = Maths.getY(nRouteX1,nRouteY1,nRouteX2,nRouteY2,nX);
		}
		
		// Speed drops by the weight on every step, so heavier balls stop sooner.
		nV = nV-nWeight;
		setDiffV();

		return true;
	}

	// status
	public boolean isValid(){
		if(nWeight==0)
			return false;
		return true;
	}

	public boolean isMove(){
		if(nV<=0 || isValid()==false)
			return false;
		return true;
	}

	// step2 : collide
	public boolean isCollide(Ball ball){
		if(Maths.getDistance(nX,nY,ball.nX,ball.nY)<=BALL_DISTANCE)
			return true;
		return false;
	}

	public boolean collide(Ball ball){
		if(!isCollide(ball))
			return false;

		int angle;
		int areaB;
		int diffAngle;
		int angleA;
		int angleB;
		int vA;
		int vB;

		angle = getAngleArea(nAngle);

		// The sector is taken from the previous position when one has been recorded, i.e. from
		// before the step that caused the overlap.
		areaB = (nPrevX==0) ? getPointArea(nX, nY, ball.nX, ball.nY) : getPointArea(nPrevX, nPrevY, ball.nX, ball.nY);

		// Wraps the sector difference across the 16 sectors, e.g. heading sector 15 and target
		// sector 1 give 14, which becomes -2.
		if( (angle - areaB) > 7 ){
			diffAngle = angle-areaB-16;
		}
		else if ( (angle - areaB) < -7 ){
			diffAngle = angle-areaB+16;
		}
		else{
			diffAngle = angle-areaB;
		}

		// A target more than 4 sectors (90 degrees) off the heading is not hit.
		if( Math.abs(diffAngle) >4)
			return false;

		// Converts sectors to degrees at 22.5 each, e.g. 2 sectors give 45.
		angle = diffAngle*45/2;
		if(angle>0){
			angleA = nAngle+90-angle;
			angleB = nAngle-angle;
		}
		else{
			angleA = nAngle-(90+angle);
			angleB = nAngle-angle;
		}

		// Example: nV 40 at angle 45 reads sin 7071, so vA = 40*7071/20000 = 14.
		vA = nV*Maths.sin(Math.abs(angle))/(2*Maths.LENGTH);

		// Example: equal weights, nV 40 and vA 14 give 2*26/3 = 17.
		vB = (2*(nWeight*(nV-vA)/ball.nWeight))/3;

		setMove(vA,angleA);
		ball.setMove(vB,angleB);

		return true;
	}

	// sector (0..15, 22.5 degrees each) in which point 2 lies as seen from point 1
	public int getPointArea(int nPosX1, int nPosY1, int nPosX2, int nPosY2){
		int area = 0;

		// Lines through point 1 with slopes 0.4, 1 and 2.4 split each quadrant into four sectors.
		if(nPosY2>=nPosY1 && nPosX2>nPosX1){
			if(nPosY2<(4*nPosX2-4*nPosX1+10*nPosY1)/10)
				area = 0;
			else if(nPosY2< nPosX2-nPosX1+nPosY1 )
				area = 1;
			else if(nPosY2<(24*nPosX2-24*nPosX1+10*nPosY1)/10)
				area = 2;
			else
				area = 3;

		}else if(nPosY2>nPosY1 && nPosX2<=nPosX1){
			if(nPosY2>(-24*nPosX2+24*nPosX1+10*nPosY1)/10)
				area = 4;
			else if(nPosY2>-1*nPosX2+nPosX1+nPosY1 )
				area = 5;
			else if(nPosY2>(-4*nPosX2+4*nPosX1+10*nPosY1)/10)
				area = 6;
			else
				area = 7;

		}else if(nPosY2<=nPosY1 && nPosX2<nPosX1){
			if(nPosY2>(4*nPosX2-4*nPosX1+10*nPosY1)/10)
				area = 8;
			else if(nPosY2>nPosX2-nPosX1+nPosY1 )
				area = 9;
			else if(nPosY2>(24*nPosX2-24*nPosX1+10*nPosY1)/10)
				area = 10;
			else
				area = 11;

		}else{
			if(nPosY2<(-24*nPosX2+24*nPosX1+10*nPosY1)/10)
				area = 12;
			else if(nPosY2<-1*nPosX2+nPosX1+nPosY1 )
				area = 13;
			else if(nPosY2<(-4*nPosX2+4*nPosX1+10*nPosY1)/10)
				area = 14;
			else
				area = 15;

		}

		return area;
	}

	public int getAngleArea(int nAngle){
		// One sector per 22.5 degrees, e.g. heading 100 gives 200/45 = 4.
		return 2*nAngle/45;
	}

	/**
	 * Wraps a sector index into 0..15, e.g. 17 gives 1 and -3 gives 13.
	 */
	public int getArea(int n){
		if(n>15){
			return n%16;
		}
		else if(n<0)
			return 16+n%16;

		return n;
	}

	// step3 : attack
	public boolean successAttack(){
		nExp++;
		// Weight 1 needs 2 hits to grow and weight 2 needs 6; weight stops growing at 3.
		if(nWeight>0 && nWeight<3 && nWeight*(nWeight+1)<=nExp){
			nWeight++;
			return true;
		}
		return false;
	}
}
