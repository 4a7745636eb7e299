// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Groups of record fields, joined by and() and closed by apply() with the record's constructor. */
public final class Products {
    private Products() {
    }

    public static final class P1<F, T1> {
        private final App<?, ?>[] fields;

        public P1(App<F, T1> t1) {
            this.fields = new App<?, ?>[] {t1};
        }

        private P1(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T2> P2<F, T1, T2> and(App<F, T2> t2) {
            return new P2<>(join(fields, t2));
        }

        public <T2, T3> P3<F, T1, T2, T3> and(P2<F, T2, T3> more) {
            return new P3<>(join(fields, more.fields));
        }

        public <T2, T3, T4> P4<F, T1, T2, T3, T4> and(P3<F, T2, T3, T4> more) {
            return new P4<>(join(fields, more.fields));
        }

        public <T2, T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P4<F, T2, T3, T4, T5> more) {
            return new P5<>(join(fields, more.fields));
        }

        /**
         * The instance argument is ignored in this stub: the field codecs go straight to
         * RecordCodecBuilder.join and a RecordCodecBuilder comes back, whereas DataFixerUpper's
         * P1.apply calls instance.map(function, t1) on any Applicative and returns an App.
         */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0]));
        }

        /** With the constructor given as a field of its own (from Instance.stable or point). */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                                  App<RecordCodecBuilder.Mu<O>, Function<T1, O>> function) {
            // This overload also leaves instance unused, where DataFixerUpper's version calls
            // instance.ap(function, t1). The constructor is appended after the record field, so
            // a[1] is the function and a[0] the value.
            return RecordCodecBuilder.join(join(fields, function), a -> ((Function<T1, O>) a[1]).apply((T1) a[0]));
        }
    }

    public static final class P2<F, T1, T2> {
        private final App<?, ?>[] fields;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this.fields = new App<?, ?>[] {t1, t2};
        }

        private P2(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) {
            return new P3<>(join(fields, t3));
        }

        public <T3, T4> P4<F, T1, T2, T3, T4> and(P2<F, T3, T4> more) {
            return new P4<>(join(fields, more.fields));
        }

        public <T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P3<F, T3, T4, T5> more) {
            return new P5<>(join(fields, more.fields));
        }

        public <T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P4<F, T3, T4, T5, T6> more) {
            return new P6<>(join(fields, more.fields));
        }

        /**
         * As in P1, instance goes unused here and in every wider product below, while
         * DataFixerUpper's products hand the function and their fields to the instance to combine.
         */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1]));
        }
    }

    public static final class P3<F, T1, T2, T3> {
        private final App<?, ?>[] fields;

        public P3(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
            this.fields = new App<?, ?>[] {t1, t2, t3};
        }

        private P3(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) {
            return new P4<>(join(fields, t4));
        }

        public <T4, T5> P5<F, T1, T2, T3, T4, T5> and(P2<F, T4, T5> more) {
            return new P5<>(join(fields, more.fields));
        }

        public <T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P3<F, T4, T5, T6> more) {
            return new P6<>(join(fields, more.fields));
        }

        public <T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P4<F, T4, T5, T6, T7> more) {
            return new P7<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public static final class P4<F, T1, T2, T3, T4> {
        private final App<?, ?>[] fields;

        public P4(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4};
        }

        private P4(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T5> P5<F, T1, T2, T3, T4, T5> and(App<F, T5> t5) {
            return new P5<>(join(fields, t5));
        }

        public <T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P2<F, T5, T6> more) {
            return new P6<>(join(fields, more.fields));
        }

        public <T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P3<F, T5, T6, T7> more) {
            return new P7<>(join(fields, more.fields));
        }

        public <T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P4<F, T5, T6, T7, T8> more) {
            return new P8<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    public static final class P5<F, T1, T2, T3, T4, T5> {
        private final App<?, ?>[] fields;

        public P5(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5};
        }

        private P5(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T6> P6<F, T1, T2, T3, T4, T5, T6> and(App<F, T6> t6) {
            return new P6<>(join(fields, t6));
        }

        public <T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P2<F, T6, T7> more) {
            return new P7<>(join(fields, more.fields));
        }

        public <T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P3<F, T6, T7, T8> more) {
            return new P8<>(join(fields, more.fields));
        }

        public <T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P4<F, T6, T7, T8, T9> more) {
            return new P9<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public static final class P6<F, T1, T2, T3, T4, T5, T6> {
        private final App<?, ?>[] fields;

        public P6(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6};
        }

        private P6(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(App<F, T7> t7) {
            return new P7<>(join(fields, t7));
        }

        public <T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P2<F, T7, T8> more) {
            return new P8<>(join(fields, more.fields));
        }

        public <T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P3<F, T7, T8, T9> more) {
            return new P9<>(join(fields, more.fields));
        }

        public <T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P4<F, T7, T8, T9, T10> more) {
            return new P10<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }

    public static final class P7<F, T1, T2, T3, T4, T5, T6, T7> {
        private final App<?, ?>[] fields;

        public P7(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7};
        }

        private P7(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(App<F, T8> t8) {
            return new P8<>(join(fields, t8));
        }

        public <T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P2<F, T8, T9> more) {
            return new P9<>(join(fields, more.fields));
        }

        public <T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P3<F, T8, T9, T10> more) {
            return new P10<>(join(fields, more.fields));
        }

        public <T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P4<F, T8, T9, T10, T11> more) {
            return new P11<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }

    public static final class P8<F, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final App<?, ?>[] fields;

        public P8(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8};
        }

        private P8(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(App<F, T9> t9) {
            return new P9<>(join(fields, t9));
        }

        public <T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P2<F, T9, T10> more) {
            return new P10<>(join(fields, more.fields));
        }

        public <T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P3<F, T9, T10, T11> more) {
            return new P11<>(join(fields, more.fields));
        }

        public <T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P4<F, T9, T10, T11, T12> more) {
            return new P12<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }

    public static final class P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final App<?, ?>[] fields;

        public P9(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9};
        }

        private P9(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(App<F, T10> t10) {
            return new P10<>(join(fields, t10));
        }

        public <T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P2<F, T10, T11> more) {
            return new P11<>(join(fields, more.fields));
        }

        public <T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P3<F, T10, T11, T12> more) {
            return new P12<>(join(fields, more.fields));
        }

        public <T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P4<F, T10, T11, T12, T13> more) {
            return new P13<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
    }

    public static final class P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final App<?, ?>[] fields;

        public P10(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10};
        }

        private P10(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(App<F, T11> t11) {
            return new P11<>(join(fields, t11));
        }

        public <T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P2<F, T11, T12> more) {
            return new P12<>(join(fields, more.fields));
        }

        public <T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P3<F, T11, T12, T13> more) {
            return new P13<>(join(fields, more.fields));
        }

        public <T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P4<F, T11, T12, T13, T14> more) {
            return new P14<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }
    }

    public static final class P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final App<?, ?>[] fields;

        public P11(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11};
        }

        private P11(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(App<F, T12> t12) {
            return new P12<>(join(fields, t12));
        }

        public <T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P2<F, T12, T13> more) {
            return new P13<>(join(fields, more.fields));
        }

        public <T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P3<F, T12, T13, T14> more) {
            return new P14<>(join(fields, more.fields));
        }

        public <T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P4<F, T12, T13, T14, T15> more) {
            return new P15<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]));
        }
    }

    public static final class P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final App<?, ?>[] fields;

        public P12(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12};
        }

        private P12(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(App<F, T13> t13) {
            return new P13<>(join(fields, t13));
        }

        public <T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P2<F, T13, T14> more) {
            return new P14<>(join(fields, more.fields));
        }

        public <T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P3<F, T13, T14, T15> more) {
            return new P15<>(join(fields, more.fields));
        }

        public <T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P4<F, T13, T14, T15, T16> more) {
            return new P16<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }
    }

    public static final class P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final App<?, ?>[] fields;

        public P13(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12, App<F, T13> t13) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13};
        }

        private P13(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(App<F, T14> t14) {
            return new P14<>(join(fields, t14));
        }

        public <T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P2<F, T14, T15> more) {
            return new P15<>(join(fields, more.fields));
        }

        public <T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P3<F, T14, T15, T16> more) {
            return new P16<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12]));
        }
    }

    public static final class P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final App<?, ?>[] fields;

        public P14(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12, App<F, T13> t13, App<F, T14> t14) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14};
        }

        private P14(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(App<F, T15> t15) {
            return new P15<>(join(fields, t15));
        }

        public <T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P2<F, T15, T16> more) {
            return new P16<>(join(fields, more.fields));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13]));
        }
    }

    public static final class P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> {
        private final App<?, ?>[] fields;

        public P15(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12, App<F, T13> t13, App<F, T14> t14, App<F, T15> t15) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15};
        }

        private P15(App<?, ?>[] fields) {
            this.fields = fields;
        }

        public <T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(App<F, T16> t16) {
            return new P16<>(join(fields, t16));
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14]));
        }
    }

    public static final class P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        private final App<?, ?>[] fields;

        public P16(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12, App<F, T13> t13, App<F, T14> t14, App<F, T15> t15, App<F, T16> t16) {
            this.fields = new App<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16};
        }

        private P16(App<?, ?>[] fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> function) {
            return RecordCodecBuilder.join(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15]));
        }
    }

    private static App<?, ?>[] join(App<?, ?>[] a, App<?, ?>... b) {
        App<?, ?>[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
