# The demon king: a fixed battle against fighter 5.
say 魔王|愚蠢的冒险者，竟敢来到这里！
fight 5 fbg1 1
say 魔王|怎么可能……
