/*
 * Paints a pie chart of PieSlice entries, one wedge per slice, starting at 270 degrees (the top)
 * and advancing clockwise by each slice's share of total times 360. If drawPercentText is set, it
 * also places percentage labels for the first three slices. Each label goes at a point worked out
 * from the sweep of its slice, the arc end points from getArcPoint and the half sizes of bounds.
 * Drawing is gated by state: onDraw paints only when state is 1 and then sets it to 2, so the
 * caller must set slices, bounds and total and call setState(1) before each repaint.
 */
package app.meter.bluetooth;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.velveria.tdlink.bp.R;

import java.util.List;

import format.ValueFormatter;

/**
 * Pie chart view with optional percentage labels on the first three slices
 */
public final class PieChartView
    extends                        View
{
    /**
     * Drawn in list order; each slice's percent is divided by total to get its share.
     */
    public                  List<PieSlice>            slices;

    public              int                      skinColor            = 0;
    public                  Paint                    slicePaint           = null;
    public                  Paint                    textPaint            = null;
    /**
     * Only 1 lets onDraw paint; onDraw sets it to 2 after a pass, and the constructor starts it at
     * 0.
     */
    public              int                      state                = 0; // Drawing state

    /**
     * Read on every painting pass, for the wedges, the label centre and the arc points, so it must
     * be set before state becomes 1.
     */
    public              RectF                    bounds               = null; // full pie size
    /**
     * Sum the slice values are divided by; when it is not positive, onDraw uses its fallback sweep
     * rule.
     */
    public                  double                   total                = 0D;
    public              boolean                  drawPercentText      = false;
    public              float                    startAngle           = 270; // 270 degrees is the top of the circle
    /**
     * Holds the sweep of the slice being drawn; it is overwritten on each pass of the loop.
     */
    public              float                    sweepAngle           = 0;

    public          int                      paddingLeft          = 0;
    public          int                      paddingTop           = 0;
    public          int                      paddingRight         = 0;
    public          int                      paddingBottom        = 0;
    public          int                      gapWidth             = 0;
    public          int                      gapHeight            = 0;


    // Calculate the position coordinates on the edge of the elliptical according to the angle value
    public static Point getArcPoint(RectF bounds,
                                     double angle){
        Point point   = new Point();
        // Semi-axes a and b are half the width and half the height, truncated; for bounds
        // (0,0,200,100), a is 100 and b is 50.
        long ellipseA = Math.abs((long)((bounds.right  - bounds.left) / 2.0f));
        long ellipseB = Math.abs((long)((bounds.bottom - bounds.top)  / 2.0f));
        // The angle is in degrees, as passed to Canvas.drawArc; radius and direction both use it
        // converted to radians.
        double radian = angle * (Math.PI / 180);
        // Start with any point on the edge of the ellipse (x, y) satisfies (x^2/a^2+y^2/b^2 = 1)
        double r = (ellipseA * ellipseB) /
                   Math.sqrt((Math.sin(radian) * Math.sin(radian) * (ellipseA * ellipseA) +
                              Math.cos(radian) * Math.cos(radian) * (ellipseB * ellipseB)));

        // The radius is a*b / sqrt(a²sin² + b²cos²), so with a=100, b=50: angle 90 gives r=50 and
        // the point (100,100), angle 270 gives (100,0), and angle 0 gives (200,50). With y
        // pointing down, this matches the clockwise angles of drawArc.
        double x          = r * Math.cos(radian);
        double y          = r * Math.sin(radian);

        // Move the offset from the ellipse center into view coordinates
        point.x = (int)(bounds.left + ellipseA + (long)x);
        // The offsets are truncated to long before they are added, so points can sit up to a pixel
        // inside the true edge.
        point.y = (int)(bounds.top  + ellipseB + (long)y);
        return point;
    }

    /**
     * Initialize Pie Chart view
     *
     * @param context Activity entity
     */
    public PieChartView(android.support.v4.app.f_2 context){
        super(context);

        // Both paints anti-alias, and the text size comes from a dimension resource, so labels
        // scale with screen density.
        slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimension(R.dimen.PieChartView_paint_text_size));

        // State 0 keeps onDraw from painting until a caller sets state to 1.
        startAngle   = 270;
        state        = 0;
    }

    /**
     * Setting interface background color
     *
     * @param _skinColor Interface background color
     */
    public         void                     setSkinParams(int _skinColor){
        this.skinColor = _skinColor;
    }

    /**
     * 設置繪圖狀態
     *
     * @param _state Status
     */
    public         void                     setState(int _state){
        this.state = _state;
    }

    /**
     * Set to show percentage
     *
     * @param n Whether to draw the percentage labels
     */
    public         void                     setDrawPercentText(boolean n){
        this.drawPercentText = n;
    }

    @Override
    public         void                     onDraw(Canvas canvas){
        super.onDraw(canvas);

        // Draw only while the state is 1; afterwards the state becomes 2
        if(this.state != 1){
            return;
        }
        // Clears the whole canvas to skinColor before any wedge is drawn.
        canvas.drawColor(skinColor);
        // Prepare to display text
        int    pA          = 0;
        int    pB          = 0;
        int    pC          = 0;
        String prefixText  = "%";
        String percentTig1 = "";
        String percentTig2 = "";
        String percentTig3 = "";
        if(this.drawPercentText){
            // pA holds slice 0, pC slice 1 and pB slice 2; each is ValueFormatter.round of the
            // slice's share, or of 0.0 when the value or total is not positive. This reads slices
            // 0 to 2, so labels need at least three slices.
            pA = ValueFormatter.round(
                ((this.slices.get(0).percent > 0.0 && total > 0.0) ? (this.slices.get(0).percent / total) : 0.0));
            pC = ValueFormatter.round(
                ((this.slices.get(1).percent > 0.0 && total > 0.0) ? (this.slices.get(1).percent / total) : 0.0));
            pB = ValueFormatter.round(
                ((this.slices.get(2).percent > 0.0 && total > 0.0) ? (this.slices.get(2).percent / total) : 0.0));
            // Let the shown percentages add up to 100
            if(pC == 0){
                if(pB != 0){
                    pB = 100 - pA;
                }
            }
            else if(pC > 0){
                pC = 100 - pA - pB;
            }
        }

        // Reset on every pass, so each drawing starts at the top no matter where the last pass
        // ended.
        startAngle = 270;

        // Percentage drawing point of each part
        Point p1 = new Point();
        Point p2 = new Point();
        Point p3 = new Point();
        Point p4 = new Point();
        Point p5 = new Point();
        Point p6 = new Point();

        // Half the width and height of the pie bounds
        int pmp = (int)this.bounds.width() / 2;
        int pvp = (int)this.bounds.height() / 2;

        // Draw according to the data logic on the pie chart
        for(PieSlice slice:slices){

            slicePaint.setColor(slice.color);

            // With a total, a two-slice chart gets no sweep; without one, it gets a full circle
            this.sweepAngle = total > 0.0 ? ((slices.size() == 2 ? 0 : (float)slice.percent / (float)total) * 360f)
                                          : (slices.size() == 2 ? 360F : 0f);

            // useCenter true closes the arc through the centre, drawing a filled wedge rather than
            // a band.
            canvas.drawArc(this.bounds,  startAngle,  this.sweepAngle,  true,  this.slicePaint);

            float percentTigEndAngle = startAngle + this.sweepAngle; // The ending point of the percentage draw

            // Zero-sweep slices get no label, so a two-slice chart with a positive total shows
            // none.
            if(this.drawPercentText && this.sweepAngle != 0){
                // Place the percentage label of the first three slices depending on their sweep
                String text = String.valueOf(slices.indexOf(slice) == 0 ? pA :
                              (slices.indexOf(slice) == 1 ? pC : pB));

                if(slices.indexOf(slice) == 0){
                    percentTig1 = text;
                    p1          = getArcPoint(this.bounds, startAngle);
                    p2          = getArcPoint(this.bounds, startAngle + this.sweepAngle);
                    float dv = (percentTigEndAngle - startAngle);

                    // Here dv is the slice's sweep, and the label position is picked by which band
                    // the sweep falls in.
                    if(dv < 30){ // Less than 30 degrees
                        p3.set((int)((p1.x + pmp + p2.x) / 2.6), (int)((p1.y + pvp + p2.y) / 1.5));
                    }
                    else if(dv == 360){
                        p3.set(pmp, pvp);
                    }
                    else if(dv > 180){
                        p3.set((pmp + pmp + pmp) / 2, (pvp + pvp + pvp) / 2);
                    }
                    else if(dv == 180){
                        p3.set((pmp + pmp + pmp) / 2, (pvp + pvp + pvp) / 3);
                    }
                    else if(dv > 90){
                        p3.set((pmp + pmp + pmp) / 2, (p1.y + p2.y + pvp) / 3);
                    }
                    else if(dv == 90){
                        // Example: bounds (0,0,200,200) with a 90-degree slice 0 give p1=(100,0),
                        // p2=(200,100) and centre (100,100), so the label sits at their average
                        // (133,66).
                        p3.set((p1.x + p2.x + pmp) / 3, (p1.y + p2.y + pvp) / 3);
                    }
                    else{
                        p3.set((int)((p1.x + p2.x + pmp) / 2.6), (p1.y + p2.y + pvp) / 3);
                    }

                }
                else if(slices.indexOf(slice) == 1){
                    float      dv       = (percentTigEndAngle - startAngle);
                    percentTig2 = text;
                    // Slice 1 starts where slice 0 ended, so p2 serves as its start point and p5
                    // is its end.
                    p5          = getArcPoint(this.bounds, startAngle + this.sweepAngle);

                    // When slice 0 shows 0 percent, the formulas below use p1 in place of p2.
                    if(pA != 0){
                        if(dv >= 180){
                            if(dv == 360){
                                p4.set(pmp, pvp);
                            }
                            else if(dv >= 180){
                                // This compares slice 0's shown percentage, not an angle; exactly
                                // 50 moves the label left, and 90 or more moves it further.
                                if(pA < 90){
                                    if(pA != 50){
                                        p4.set(pmp, (pvp + pvp + pvp) / 2);
                                    }
                                    else{
                                        p4.set((int)(pmp * 0.7), (pvp + pvp) / 2);
                                    }
                                }
                                else{
                                    p4.set((int)(pmp / 1.5), (pvp + pvp + pvp) / 2);
                                }
                            }
                            else{
                                p4.set((int)(dv >= 90 ? (p2.x + pmp + p5.x) / 3.4 : (p2.x + pmp + p5.x) / 2.7),
                                       (p2.y + pvp + p5.y) / 3);
                            }
                        }
                        else if(dv >= 90){
                            if(dv == 360){
                                p4.set(pmp, pvp);
                            }
                            else if(dv > 180){
                                p4.set(pmp / 2, (int)((p2.y + pvp + p5.y) / 2.3));
                            }
                            else if(dv == 180){
                                p4.set((p2.x + pmp + p5.x) / 3, (p2.y + pvp + p5.y) / 3 + 20);
                            }
                            else if(dv > 90){
                                p4.set((int)((p2.x + pmp + p5.x) / 2.5), (int)((p2.y + pvp + p5.y) / 2.6));
                            }
                            else if(dv == 90){
                                p4.set((int)((p2.x + pmp + p5.x) / 2.8), (int)((p2.y + pvp + p5.y) / 2.6));
                            }
                            else{
                                p4.set((p2.x + pmp + p5.x + 10) / 3, (p2.y + pvp + p5.y) / 3);
                            }
                        }
                        else if(dv == 0){
                            if(dv == 360){
                                p4.set(pmp, pvp);
                            }
                            else if(dv > 180){
                                p4.set((pmp + pmp + pmp) / 2, (pvp + pvp + pvp) / 2);
                            }
                            else if(dv == 180){
                                p4.set((pmp + pmp + pmp) / 2, (pvp + pvp + pvp) / 3);
                            }
                            else if(dv > 90){
                                p4.set((pmp + pmp + pmp) / 2, (p2.y / p5.y + pvp) / 3);
                            }
                            else if(dv == 90){
                                p4.set((int)((p2.x + pmp + p5.x) / 2.4), (p2.y / p5.y + pvp) / 3);
                            }
                            else{
                                p4.set((int)((p2.x + pmp + p5.x) / 2.6), (p2.y / p5.y + pvp) / 3);
                            }
                        }
                        else{
                            if(dv == 360){
                                p4.set(pmp, pvp);
                            }
                            else if(dv > 270){
                                p4.set((p2.x + pmp + p5.x) / 3, (pvp + pvp + pvp) / 2);
                            }
                            else if(dv > 180){
                                p4.set((int)((p2.x + pmp + p5.x) / 2.5), (int)((p2.y + pvp + p5.y) / 1.5));
                            }
                            else if(dv == 180){
                                p4.set((p2.x + pmp + p5.x) / 2, (int)((p2.y + pvp + p5.y) / 2.6));
                            }
                            else if(dv >= 90){
                                p4.set((int)((p2.x + pmp + p5.x) / 1.5), (int)((p2.y + pvp + p5.y) / 2.2));
                            }
                            else{
                                p4.set((int)((p2.x + pmp + p5.x) / 2.9), (p2.y + pvp + p5.y) / 3);
                            }
                        }
                    }
                    else{
                        if(dv < 90){
                            p4.set((int)((p5.x + pmp) / 2.1), (p5.y + pvp) / 3);
                        }
                        else if(dv == 360){
                            p4.set(pmp, pvp);
                        }
                        else if(dv > 180){
                            p4.set((pmp + pmp + pmp) / 2, (pvp + pvp + pvp) / 2);
                        }
                        else if(dv == 180){
                            p4.set((pmp + pmp + pmp) / 2, (pvp + pvp + pvp) / 3);
                        }
                        else if(dv > 90){
                            p4.set((pmp + pmp + pmp) / 2, (p1.y + p5.y + pvp) / 3);
                        }
                        else if(dv == 90){
                            p4.set((int)((p1.x + p5.x + pmp) / 2.1), (p1.y + p5.y + pvp) / 3);
                        }
                        else{
                            p4.set((int)((p1.x + p5.x + pmp) / 2.6), (p1.y + p5.y + pvp) / 3);
                        }
                    }

                }else if(slices.indexOf(slice) == 2){
                    float      dv       = (percentTigEndAngle - startAngle);
                    percentTig3 = text;
                    // Slice 2 starts at p5, slice 1's end, and p7 is its own end point.
                    Point p7 = getArcPoint(this.bounds, startAngle + this.sweepAngle);
                    if(dv < 30){
                        p6.set((int)((p5.x + pmp + p7.x) / 2.9), (int)((p5.y + pvp + p7.y) / 1.5));
                    }
                    else if(dv == 360){
                        p6.set(pmp, pvp);
                    }
                    else if(dv > 180){
                        p6.set(pmp / 2, (int)((pvp + pvp + pvp) / 2.7));
                    }
                    else if(dv == 180){
                        p6.set((pmp + pmp) / 3, (pvp + pvp + pvp + 0) / 3);
                    }
                    else if(dv > 90){
                        p6.set((p5.x + pmp + p7.x) / 4, (int)((p5.y + pvp + p7.y) / 2.5));
                    }
                    else if(dv == 90){
                        p6.set((int)((p5.x + pmp + p7.x) / 3.4), (p5.y + pvp + p7.y) / 3);
                    }
                    else{
                        p6.set((p5.x + pmp + p7.x) / 3, (int)((p5.y + pvp + p7.y) / 2.7));
                    }
                }
            }

            // The next slice starts where this one ended, so the wedges tile the circle in list
            // order.
            startAngle += this.sweepAngle;
        }

        // The width of "99%" is used to centre every label horizontally, so labels such as "5%" or
        // "100%" are offset by that same width.
        float ptw = textPaint.measureText("99" + prefixText);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Half the text height is added to the y of labels 2 and 3 to centre them vertically,
        // while label 1 uses p3.y as its baseline.
        float pth = Math.abs(fm.ascent + fm.descent);

        // The text is empty when drawPercentText is off or the slice had zero sweep, and no label
        // is drawn then.
        if(percentTig1.length() > 0){
            canvas.drawText(percentTig1 + prefixText, p3.x - ptw / 2, p3.y, textPaint);
        }
        if(percentTig2.length() > 0){
            canvas.drawText(percentTig2 + prefixText, p4.x - ptw / 2, pth / 2 + p4.y, textPaint);
        }
        if(percentTig3.length() > 0){
            canvas.drawText(percentTig3 + prefixText, p6.x - ptw / 2, pth / 2 + p6.y, textPaint);
        }
        // After this, every later onDraw returns early until a caller sets state back to 1.
        this.state = 2;
    }
}
