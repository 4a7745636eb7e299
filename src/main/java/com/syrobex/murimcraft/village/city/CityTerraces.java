/*
 * Computes and caches a terrace height map for a walled city layout. Each district gets one
 * vertical offset from the base floor, and each street tile gets its own offset that ramps out
 * from zero near the walls. build takes a per-district median of sampled ground heights and bounds
 * it by distance to the wall. It keeps neighbouring districts within MAX_STEP of each other, moves
 * street tiles one block at a time outward from wall-side anchors, and then pulls districts back
 * into line with the streets they front. The resulting Field is stored per world seed and per site
 * in a shared concurrent map that the offset lookups scan, so lookups return zero until install
 * has run.
 */
package com.syrobex.murimcraft.village.city;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntBinaryOperator;

public final class CityTerraces {
    /**
     * Largest height difference allowed between adjacent districts, and between a district and a
     * street tile beside it.
     */
    public static final int MAX_STEP=4;
    /**
     * Largest upward offset; DROP is the largest downward one, and together they bound the offsets
     * build produces.
     */
    public static final int RISE=16;
    public static final int DROP=12;
    /**
     * Fields keyed by world seed with one slot per site; a null slot is a site not yet installed.
     */
    private static final ConcurrentHashMap<Long,AtomicReferenceArray<Field>> INSTALLED=new ConcurrentHashMap<>();
    private CityTerraces(){}
    public record Field(int originX,int originZ,int floor,byte[] off){
        /**
         * Reads an out-of-grid point, or a field with no offsets, as zero instead of the sentinel.
         */
        public int offset(int worldX,int worldZ){int v=at(worldX,worldZ);return v==Integer.MIN_VALUE?0:v;}
        /**
         * Returns Integer.MIN_VALUE as a sentinel so callers can tell a point off the grid from a
         * real zero offset; with originX 100, worldX 90 gives ix 26.
         */
        public int at(int worldX,int worldZ){
            // grid is 489 wide with a 36-tile margin around the layout origin
            int ix=worldX-originX+36;
            int iz=worldZ-originZ+36;
            if(ix<0||iz<0||ix>=489||iz>=489||off==null)return Integer.MIN_VALUE;
            return off[iz*489+ix];
        }
    }
    /**
     * True only when every site slot for the seed is filled, so a partly installed seed reports
     * false.
     */
    public static boolean has(long worldSeed){AtomicReferenceArray<Field> f=INSTALLED.get(worldSeed);if(f==null)return false;for(int i=0;i<f.length();i++)if(f.get(i)==null)return false;return true;}
    public static boolean has(long worldSeed,int site){AtomicReferenceArray<Field> f=INSTALLED.get(worldSeed);return f!=null&&site<f.length()&&f.get(site)!=null;}
    /**
     * Sizes the seed's slot array to the length of the given set.
     */
    public static void install(long worldSeed,Field[] fields){for(int i=0;i<fields.length;i++)install(worldSeed,fields.length,i,fields[i]);}
    public static void install(long worldSeed,int sites,int site,Field field){
        // Bounds the cache: once more than eight seeds are held, adding another drops every cached
        // seed first.
        if(INSTALLED.size()>8&&!INSTALLED.containsKey(worldSeed))INSTALLED.clear();
        // The slot count is fixed by the first install for a seed; later values of sites are not
        // used.
        INSTALLED.computeIfAbsent(worldSeed,k->new AtomicReferenceArray<>(sites)).set(site,field);
    }
    /**
     * The first site in index order whose grid covers the point wins, even if its value there is
     * zero.
     */
    public static int offset(long worldSeed,int worldX,int worldZ){
        AtomicReferenceArray<Field> fields=INSTALLED.get(worldSeed);
        if(fields==null)return 0;
        for(int i=0;i<fields.length();i++){Field f=fields.get(i);if(f==null)continue;int v=f.at(worldX,worldZ);if(v!=Integer.MIN_VALUE)return v;}
        return 0;
    }
    public static void forget(long worldSeed){INSTALLED.remove(worldSeed);}
    /**
     * Searches every seed; when several cover the point, the map's iteration order decides which
     * one answers.
     */
    public static int offsetAt(int worldX,int worldZ){
        for(AtomicReferenceArray<Field> fields:INSTALLED.values()){
            if(fields==null)continue;
            for(int i=0;i<fields.length();i++){Field f=fields.get(i);if(f==null)continue;int v=f.at(worldX,worldZ);if(v!=Integer.MIN_VALUE)return v;}
        }
        return 0;
    }
    /**
     * sx, sz and sy are parallel arrays of sampled positions and ground heights; a null sx leaves
     * every natural height at zero.
     */
    public static Field build(CityPlanner.Layout L,int originX,int originZ,int floor,int[] sx,int[] sz,int[] sy){
        int n=489;
        int D=L.districts().size();
        int[] natural=new int[D];
        int[] cap=new int[D];
        Arrays.fill(cap,RISE);
        ArrayList<ArrayList<Integer>> buckets=new ArrayList<>(D);
        for(int d=0;d<D;d++)buckets.add(new ArrayList<>());
        if(sx!=null){
            for(int i=0;i<sx.length;i++){
                int rx=sx[i]-originX,rz=sz[i]-originZ;
                int w=L.wardOf(rx,rz);
                if(w<=0||w>L.wards().size())continue;
                int d=L.wards().get(w-1).districtId();
                if(d<0||d>=D)continue;
                // Heights are kept relative to floor; samples outside any ward or known district
                // are dropped.
                buckets.get(d).add(sy[i]-floor);
            }
        }
        for(int d=0;d<D;d++){
            ArrayList<Integer> b=buckets.get(d);
            if(b.isEmpty())continue;
            b.sort(Integer::compare);
            // Upper median: samples 3, 5, 9, 10 pick index 2, giving 9.
            natural[d]=b.get(b.size()/2);
        }
        int[] dist=distanceFromWall(L);
        for(int d=0;d<D;d++){
            int nearest=Integer.MAX_VALUE;
            for(int w:L.districts().get(d).wards()){
                if(w<0||w>=L.wards().size())continue;
                CityPlanner.Ward ward=L.wards().get(w);
                for(int z=ward.z();z<ward.z()+ward.d();z++)for(int x=ward.x();x<ward.x()+ward.w();x++){
                    int ix=x+36,iz=z+36;
                    if(ix<0||iz<0||ix>=n||iz>=n||L.wardOf(x,z)!=w+1)continue;
                    int dd=dist[iz*n+ix];
                    if(dd>=0)nearest=Math.min(nearest,dd);
                }
            }
            // A district may rise half its closest distance to a wall: nearest 10 gives cap 5,
            // nearest 40 gives 16, and a district with no reachable tile gets cap 0.
            cap[d]=nearest==Integer.MAX_VALUE?0:Math.min(RISE,nearest/2);
        }
        int[] y=new int[D];
        for(int d=0;d<D;d++)y[d]=clamp(natural[d],-Math.min(DROP,cap[d]),cap[d]);
        @SuppressWarnings("unchecked")ArrayList<Integer>[] adj=neighbours(L);
        // Each pass limits a district to within MAX_STEP of every neighbour's current height and
        // re-picks its natural height inside that window; if the neighbours disagree so much that
        // the window is empty, the district only keeps to the global range.
        for(int pass=0;pass<24;pass++)for(int d=0;d<D;d++){
            int lo=-Math.min(DROP,cap[d]),hi=cap[d];
            for(int o:adj[d]){lo=Math.max(lo,y[o]-MAX_STEP);hi=Math.min(hi,y[o]+MAX_STEP);}
            y[d]=lo>hi?clamp(y[d],-DROP,RISE):clamp(natural[d],lo,hi);
        }
        // Relaxation can still leave neighbours more than MAX_STEP apart, so these passes lower
        // whichever side is too high; heights only decrease here.
        for(int pass=0;pass<8;pass++)for(int d=0;d<D;d++)for(int o:adj[d]){
            if(y[d]>y[o]+MAX_STEP)y[d]=y[o]+MAX_STEP;
            if(y[o]>y[d]+MAX_STEP)y[o]=y[d]+MAX_STEP;
        }
        byte[] off=new byte[n*n];
        boolean[] street=new boolean[n*n];
        boolean[] anchor=new boolean[n*n];
        int[] h=new int[n*n];
        int[] dx={1,-1,0,0},dz={0,0,1,-1};
        for(int iz=0;iz<n;iz++)for(int ix=0;ix<n;ix++){
            int rx=ix-36,rz=iz-36;
            int i=iz*n+ix;
            byte k=L.at(rx,rz);
            if(k==0||fixed(k))continue;
            if(k==4||k==13)street[i]=true;
        }
        // streets within two tiles of a wall tile or the outside are pinned to zero
        for(int i=0;i<street.length;i++){
            if(!street[i])continue;
            int ix=i%n,iz=i/n;
            int rx=ix-36,rz=iz-36;
            for(int z=-2;z<=2&&!anchor[i];z++)for(int x=-2;x<=2;x++){
                byte k=L.at(rx+x,rz+z);
                if(k==1||k==3||k==14||k==0){anchor[i]=true;break;}
            }
        }
        int[] along=new int[n*n];
        Arrays.fill(along,-1);
        ArrayDeque<Integer> dq=new ArrayDeque<>();
        // Breadth-first walk over 4-connected street tiles gives each one its step count from the
        // nearest anchor; streets not joined to an anchor stay -1.
        for(int i=0;i<street.length;i++)if(anchor[i]){along[i]=0;dq.add(i);}
        while(!dq.isEmpty()){
            int i=dq.poll();
            int ix=i%n,iz=i/n;
            for(int k=0;k<4;k++){
                int nx=ix+dx[k],nz=iz+dz[k];
                if(nx<0||nz<0||nx>=n||nz>=n)continue;
                int j=nz*n+nx;
                if(street[j]&&along[j]<0){along[j]=along[i]+1;dq.add(j);}
            }
        }
        int[] reachCap=new int[D];
        Arrays.fill(reachCap,RISE);
        boolean[] fronted=new boolean[D];
        for(int i=0;i<street.length;i++){
            if(!street[i])continue;
            // A street can climb one block per two tiles walked from an anchor, so 7 tiles gives
            // 3; unreached tiles get the full RISE.
            int reach=along[i]<0?RISE:along[i]/2;
            int ix=i%n,iz=i/n;
            int rx=ix-36,rz=iz-36;
            for(int k=0;k<4;k++){
                int d=districtAt(L,rx+dx[k],rz+dz[k],D);
                if(d<0)continue;
                fronted[d]=true;
                reachCap[d]=Math.min(reachCap[d],reach);
            }
        }
        // Districts fronting a street are held to what that street can reach beside them.
        for(int d=0;d<D;d++)if(fronted[d])y[d]=clamp(y[d],-Math.min(DROP,reachCap[d]),Math.min(cap[d],reachCap[d]));
        // Repeats the lowering, re-clamping each district to its combined wall and street limit
        // after its neighbours are checked.
        for(int pass=0;pass<12;pass++)for(int d=0;d<D;d++){
            for(int o:adj[d]){
                if(y[d]>y[o]+MAX_STEP)y[d]=y[o]+MAX_STEP;
                if(y[o]>y[d]+MAX_STEP)y[o]=y[d]+MAX_STEP;
            }
            int lim=fronted[d]?Math.min(cap[d],reachCap[d]):cap[d];
            y[d]=clamp(y[d],-Math.min(DROP,lim),Math.min(RISE,lim));
        }
        int[] target=new int[n*n];
        int[] winLo=new int[n*n],winHi=new int[n*n];
        ArrayList<Integer> order=new ArrayList<>();
        for(int i=0;i<street.length;i++){
            if(!street[i])continue;
            order.add(i);
            int reach=along[i]<0?RISE:along[i]/2;
            int lo=-Math.min(DROP,reach),hi=Math.min(RISE,reach);
            int ix=i%n,iz=i/n;
            int rx=ix-36,rz=iz-36;
            int sum=0,cnt=0;
            for(int z=-2;z<=2;z++)for(int x=-2;x<=2;x++){
                int d=districtAt(L,rx+x,rz+z,D);
                if(d<0)continue;
                sum+=y[d];
                cnt++;
            }
            // The wanted height is the rounded mean over district tiles in the 5x5 square, so
            // bigger districts weigh more: six tiles at 4 and four at 0 give 2.4, rounded to 2.
            int want=cnt==0?0:(int)Math.round((double)sum/cnt);
            // Anchors are held at zero; other tiles narrow their window to within MAX_STEP of each
            // bordering district unless that intersection is empty.
            if(anchor[i]){lo=0;hi=0;want=0;}
            else{
                int wlo=lo,whi=hi;
                for(int k=0;k<4;k++){
                    int d=districtAt(L,rx+dx[k],rz+dz[k],D);
                    if(d<0)continue;
                    wlo=Math.max(wlo,y[d]-MAX_STEP);whi=Math.min(whi,y[d]+MAX_STEP);
                }
                if(wlo<=whi){lo=wlo;hi=whi;}
            }
            winLo[i]=lo;winHi[i]=hi;
            target[i]=clamp(want,lo,hi);
            h[i]=target[i];
        }
        // Tiles nearest an anchor go first so a ramp can advance many tiles in a single climb
        // pass; unreached tiles go last.
        order.sort((a,b)->Integer.compare(along[a]<0?Integer.MAX_VALUE:along[a],along[b]<0?Integer.MAX_VALUE:along[b]));
        climb(order,h,target,street,anchor,n);
        // If the street heights around some district spread too far, targets are reset to the mean
        // of the bordering districts' street medians and the climb is redone from zero.
        if(spanOver(L,street,h,D,dx,dz)){
            int[] med=medianStreet(L,street,h,D,dx,dz);
            for(int i:order){
                if(anchor[i])continue;
                int ix=i%n,iz=i/n;
                int rx=ix-36,rz=iz-36;
                int sum=0,cnt=0;
                for(int k=0;k<4;k++){
                    int d=districtAt(L,rx+dx[k],rz+dz[k],D);
                    if(d<0)continue;
                    sum+=med[d];cnt++;
                }
                if(cnt>0)target[i]=clamp(Math.round((float)sum/cnt),winLo[i],winHi[i]);
            }
            climb(order,h,target,street,anchor,n);
        }
        int[] bandLo=new int[D],bandHi=new int[D];
        Arrays.fill(bandLo,-DROP);
        Arrays.fill(bandHi,RISE);
        boolean[] band=new boolean[D];
        // Each district beside a street is bounded to within MAX_STEP of every street tile it
        // touches; an empty band leaves it unclamped.
        for(int i=0;i<street.length;i++){
            if(!street[i])continue;
            int ix=i%n,iz=i/n;
            int rx=ix-36,rz=iz-36;
            for(int k=0;k<4;k++){
                int d=districtAt(L,rx+dx[k],rz+dz[k],D);
                if(d<0)continue;
                band[d]=true;
                bandLo[d]=Math.max(bandLo[d],h[i]-MAX_STEP);
                bandHi[d]=Math.min(bandHi[d],h[i]+MAX_STEP);
            }
        }
        for(int d=0;d<D;d++)if(band[d]&&bandLo[d]<=bandHi[d])y[d]=clamp(y[d],bandLo[d],bandHi[d]);
        // Final lowering between neighbours, re-applying the street band after each district.
        for(int pass=0;pass<8;pass++)for(int d=0;d<D;d++){
            for(int o:adj[d]){
                if(y[d]>y[o]+MAX_STEP)y[d]=y[o]+MAX_STEP;
                if(y[o]>y[d]+MAX_STEP)y[o]=y[d]+MAX_STEP;
            }
            if(band[d]&&bandLo[d]<=bandHi[d])y[d]=clamp(y[d],bandLo[d],bandHi[d]);
        }
        // Street offsets are clamped to [-DROP, RISE], so the byte cast keeps the value.
        for(int i=0;i<street.length;i++)if(street[i])off[i]=(byte)clamp(anchor[i]?0:h[i],-DROP,RISE);
        for(int iz=0;iz<n;iz++)for(int ix=0;ix<n;ix++){
            int i=iz*n+ix;
            if(street[i])continue;
            int d=districtAt(L,ix-36,iz-36,D);
            // Other tiles take their district's height; tiles in no district stay 0.
            if(d>=0)off[i]=(byte)y[d];
        }
        return new Field(originX,originZ,floor,off);
    }
    /**
     * Starts every street tile at zero and moves each one block per pass toward its target, only
     * while the new height stays within 1 of every street tile in the surrounding 5x5 square.
     * Because all tiles start equal and each move keeps that bound, nearby street heights never
     * differ by more than 1; a blocked tile waits for its neighbours in later passes. It stops
     * after 80 passes or after a pass with no change, so a distant target can stay unreached.
     */
    private static void climb(List<Integer> order,int[] h,int[] target,boolean[] street,boolean[] anchor,int n){
        for(int i:order)h[i]=0;
        for(int pass=0;pass<80;pass++){
            boolean changed=false;
            for(int i:order){
                if(anchor[i]||h[i]==target[i])continue;
                int next=h[i]+(h[i]<target[i]?1:-1);
                if(next<-DROP||next>RISE)continue;
                int ix=i%n,iz=i/n;
                boolean ok=true;
                for(int z=-2;z<=2&&ok;z++)for(int x=-2;x<=2&&ok;x++){
                    int nx=ix+x,nz=iz+z;
                    if((x!=0||z!=0)&&nx>=0&&nz>=0&&nx<n&&nz<n&&street[nz*n+nx]&&Math.abs(next-h[nz*n+nx])>1)ok=false;
                }
                if(ok){h[i]=next;changed=true;}
            }
            if(!changed)break;
        }
    }
    public static boolean street(byte k){return k==4||k==13;}
    public static boolean paved(byte k){return street(k)||k==5||k==12||k==6;}
    /**
     * True when one of the eight surrounding tiles of the same kind sits exactly one block lower;
     * streets compare only with streets, and other paved tiles compare with any paved tile.
     */
    public static boolean halfStep(CityPlanner.Layout L,int rx,int rz,IntBinaryOperator tileY){
        byte k=L.at(rx,rz);
        if(!paved(k))return false;
        boolean st=street(k);
        int h=tileY.applyAsInt(rx,rz);
        for(int dz=-1;dz<=1;dz++)for(int dx=-1;dx<=1;dx++){
            if(dx==0&&dz==0)continue;
            byte n=L.at(rx+dx,rz+dz);
            if((st?street(n):paved(n))&&tileY.applyAsInt(rx+dx,rz+dz)==h-1)return true;
        }
        return false;
    }
    public static int deckHalves(CityPlanner.Layout L,int rx,int rz,IntBinaryOperator tileY){
        // Deck height in half blocks: a tile at height 3 gives 7 beside a lower neighbour and 8
        // otherwise.
        return 2*tileY.applyAsInt(rx,rz)+(halfStep(L,rx,rz,tileY)?1:2);
    }
    /**
     * A spread above 2*MAX_STEP, that is 8, means no district height can sit within MAX_STEP of
     * every street tile around it.
     */
    private static boolean spanOver(CityPlanner.Layout L,boolean[] street,int[] h,int D,int[] dx,int[] dz){
        final int n=489;
        int[] lo=new int[D],hi=new int[D];
        boolean[] seen=new boolean[D];
        for(int i=0;i<street.length;i++){
            if(!street[i])continue;
            int rx=i%n-36,rz=i/n-36;
            for(int k=0;k<4;k++){
                int d=districtAt(L,rx+dx[k],rz+dz[k],D);
                if(d<0)continue;
                if(!seen[d]){lo[d]=hi[d]=h[i];seen[d]=true;}
                else{lo[d]=Math.min(lo[d],h[i]);hi[d]=Math.max(hi[d],h[i]);}
            }
        }
        for(int d=0;d<D;d++)if(seen[d]&&hi[d]-lo[d]>2*MAX_STEP)return true;
        return false;
    }
    /**
     * A district with no bordering street stays 0, and a street tile touching the same district on
     * two sides is counted twice.
     */
    private static int[] medianStreet(CityPlanner.Layout L,boolean[] street,int[] h,int D,int[] dx,int[] dz){
        ArrayList<ArrayList<Integer>> buckets=new ArrayList<>(D);
        for(int d=0;d<D;d++)buckets.add(new ArrayList<>());
        final int n=489;
        for(int i=0;i<street.length;i++){
            if(!street[i])continue;
            int rx=i%n-36,rz=i/n-36;
            for(int k=0;k<4;k++){
                int d=districtAt(L,rx+dx[k],rz+dz[k],D);
                if(d<0)continue;
                buckets.get(d).add(h[i]);
            }
        }
        int[] med=new int[D];
        for(int d=0;d<D;d++){
            ArrayList<Integer> b=buckets.get(d);
            if(b.isEmpty())continue;
            b.sort(Integer::compare);
            med[d]=b.get(b.size()/2);
        }
        return med;
    }
    /**
     * Treats ward ids as one-based and returns the ward's district index, or -1 when the ward or
     * district is out of range.
     */
    private static int districtAt(CityPlanner.Layout L,int rx,int rz,int D){
        int w=L.wardOf(rx,rz);
        if(w<=0||w>L.wards().size())return -1;
        int d=L.wards().get(w-1).districtId();
        return d<0||d>=D?-1:d;
    }
    /**
     * Tile codes never marked as street, including the wall codes 1, 3 and 14.
     */
    private static boolean fixed(byte k){
        return k==1||k==3||k==14
                ||k==2||k==15||k==22
                ||k==18||k==21||k==8;
    }
    /**
     * Multi-source breadth-first distance from every wall tile, stepping through any non-zero
     * tile; zero tiles and tiles cut off from walls stay -1.
     */
    private static int[] distanceFromWall(CityPlanner.Layout L){
        final int n=489;
        int[] dist=new int[n*n];
        Arrays.fill(dist,-1);
        ArrayDeque<Integer> q=new ArrayDeque<>();
        for(int iz=0;iz<n;iz++)for(int ix=0;ix<n;ix++){
            int rx=ix-36,rz=iz-36;
            byte k=L.at(rx,rz);
            if(k==1||k==3||k==14){
                int i=iz*n+ix;
                dist[i]=0;
                q.add(i);
            }
        }
        int[] dx={1,-1,0,0},dz={0,0,1,-1};
        while(!q.isEmpty()){
            int i=q.poll();
            int ix=i%n,iz=i/n;
            for(int k=0;k<4;k++){
                int nx=ix+dx[k],nz=iz+dz[k];
                if(nx<0||nz<0||nx>=n||nz>=n)continue;
                int j=nz*n+nx;
                if(dist[j]>=0)continue;
                byte t=L.at(nx-36,nz-36);
                if(t==0)continue;
                dist[j]=dist[i]+1;
                q.add(j);
            }
        }
        return dist;
    }
    /**
     * Districts are neighbours when any ward of one faces a ward of the other; contains keeps each
     * pair listed once.
     */
    private static ArrayList<Integer>[] neighbours(CityPlanner.Layout L){
        int n=L.districts().size();
        @SuppressWarnings("unchecked")ArrayList<Integer>[] adj=new ArrayList[n];
        for(int i=0;i<n;i++)adj[i]=new ArrayList<>();
        List<CityPlanner.Ward> wards=L.wards();
        for(int a=0;a<wards.size();a++)for(int b=a+1;b<wards.size();b++){
            CityPlanner.Ward wa=wards.get(a),wb=wards.get(b);
            if(wa.districtId()<0||wb.districtId()<0||wa.districtId()==wb.districtId())continue;
            if(!faces(wa,wb))continue;
            int da=wa.districtId(),db=wb.districtId();
            if(da>=n||db>=n||adj[da].contains(db))continue;
            adj[da].add(db);
            adj[db].add(da);
        }
        return adj;
    }
    private static boolean faces(CityPlanner.Ward a,CityPlanner.Ward b){
        // gapX counts the empty columns between the two x-extents and is negative when they
        // overlap: a at x 0..9 and b starting at 13 gives 13-9-1 = 3.
        int gapX=Math.max(a.x(),b.x())-Math.min(a.x()+a.w()-1,b.x()+b.w()-1)-1;
        int gapZ=Math.max(a.z(),b.z())-Math.min(a.z()+a.d()-1,b.z()+b.d()-1)-1;
        int overlapX=-gapX-1;
        int overlapZ=-gapZ-1;
        int street=10;
        // Wards face when they are separated by zero to ten tiles on one axis and run alongside
        // each other with an overlap value of at least 6 on the other axis.
        return (gapX>=0&&gapX<=street&&overlapZ>=6)||(gapZ>=0&&gapZ<=street&&overlapX>=6);
    }
    private static int clamp(int v,int lo,int hi){return Math.max(lo,Math.min(hi,v));}
}
