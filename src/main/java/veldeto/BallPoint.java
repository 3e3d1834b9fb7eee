package veldeto;

/**
 * One bounce of a ball: its position and velocity when it hit something.
 */
class BallPoint {
    protected int m_nX, m_nY, m_dX, m_dY;

    public BallPoint(int x, int y, int dX, int dY) {
        m_nX = x;
        m_nY = y;
        m_dX = dX;
        m_dY = dY;
    }

    public boolean equals(Object o) {
        if(!(o instanceof BallPoint))
            return false;
        BallPoint bp = (BallPoint) o;
        return bp.m_nX == m_nX && bp.m_nY == m_nY && bp.m_dX == m_dX && bp.m_dY == m_dY;
    }
}
